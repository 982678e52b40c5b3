package com.tapsdk.tapad.internal;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

@Keep
public class TapADFileProvider extends FileProvider {
}
