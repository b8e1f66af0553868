// Stand-in for the image loader's module interface under the short name a built app gives it:
// a(builder) applies the module's options.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a_2
{
    void a(GlideBuilder builder);
}
