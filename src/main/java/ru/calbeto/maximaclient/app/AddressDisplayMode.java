/*
 * Chooses which Address names getModeName shows.
 */
package ru.calbeto.maximaclient.app;

public enum AddressDisplayMode{
    Default,
    Name,
    FullName,
    Name_FullName,
}
