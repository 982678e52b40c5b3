package com.tapsdk.tapad.internal;

public class InternalSubBase extends InternalBase {
}
