package com.dorvinix.android.GfxLib;

public final class R {
}
