// Stand-in for the image loader's builder: the decode-format option (g) that the app's module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder
{
    public DecodeFormat g;
}
