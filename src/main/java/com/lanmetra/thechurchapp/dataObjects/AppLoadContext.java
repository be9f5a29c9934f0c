/*
 * Lists three app load contexts, Setup, Structure and Session, with no behaviour of their own.
 */
package com.lanmetra.thechurchapp.dataObjects;

public enum AppLoadContext {
    Setup, Structure, Session
}
