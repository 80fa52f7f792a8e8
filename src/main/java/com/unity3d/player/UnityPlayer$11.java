/*
 * Holds a player, a dismiss flag, text and a closed code; a() either runs the dismiss step or
 * forwards non-null text, then reports closure when the code is 1.
 */
package com.unity3d.player;

final class UnityPlayer$11 extends UnityPlayer.d
{
  final UnityPlayer player;
  final boolean val$dismiss;
  final String val$text;
  final int val$closed;
  
  UnityPlayer$11(UnityPlayer player, boolean dismiss, String text, int closed)
  {
    player.super((byte)0);
    this.player = player;
    this.val$dismiss = dismiss;
    this.val$text = text;
    this.val$closed = closed;
  }
  
  @Override
  public final void a()
  {
    // Dismiss takes priority, so the text is then ignored; null text with dismiss false skips this
    // step entirely.
    if (this.val$dismiss) {
      UnityPlayer.access$9900(this.player);
    } else {
      String inputString = this.val$text;
      if (inputString != null) {
        this.player.nativeSetInputString(inputString);
      }
    }
    // A value of 1 reports that the soft input was closed
    if (this.val$closed == 1) {
      this.player.nativeSoftInputClosed();
    }
  }
}
