package com.norderex.splitbox;

public final class R {
    public static final class mipmap { public static final int ic_launcher = 0x7f000000; }
}
