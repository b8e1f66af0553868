// Stand-in for the image loader's decode format: the one format the app's module asks for.
package com.bumptech.glide.load;

public enum DecodeFormat
{
    PREFER_ARGB_8888
}
