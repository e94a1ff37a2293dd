package ru.calbeto.util;

/**
 * Result of VersionComparator.compareVersions: how the first version stands to the second.
 */
public enum VersionResult {
    Unknown,
    Less,
    Equal,
    More
}
