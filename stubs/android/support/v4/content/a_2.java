// Stand-in for the support library's ContextCompat under the short name a built app gives it, which
// no served package holds: the same as the served ContextCompat.
package android.support.v4.content;

public class a_2 extends ContextCompat
{
}
