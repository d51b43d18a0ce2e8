package com.welmelin.bbee.iap;

public final class R {
    private R() { }

}
