/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving the owner's info fields untouched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1601279956_145f8c6f87$19
implements Runnable
{
final Audioplayer_1601279956_145f8c6f87 owner;
Audioplayer_1601279956_145f8c6f87$19(Audioplayer_1601279956_145f8c6f87 owner)
{
this.owner = owner;
}
@Override
public final void run()
{
owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
