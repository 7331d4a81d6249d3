/*
 * Empty subclass, so it behaves exactly as FileProvider under its own class name.
 */
package com.mobile.bizo.videolibrary;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
