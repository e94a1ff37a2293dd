/*
 * Order lifecycle states; BaseFragment treats Unknown and Created as still searching.
 */
package ru.calbeto.maximaclient.fragments;

public enum OrderStatus {
    Unknown, Created, Leave, Wait, Running, Stop, Complited, Canceled
}
