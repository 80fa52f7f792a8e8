package com.unity3d.player;

final class UnityPlayer$11 extends UnityPlayer.d
{
  final UnityPlayer this$0$;
  final boolean val$closeFlag1;
  final String val$k2HintString;
  final int val$k3OpenFlag;
  
  UnityPlayer$11(UnityPlayer paramUnityPlayer, boolean paramBoolean, String paramString1, int paramInt)
  {
    // Inner-class super call on the outer instance; the byte argument only selects the constructor
    // of UnityPlayer.d.
    paramUnityPlayer.super((byte)0);
    this.this$0$ = paramUnityPlayer;
    this.val$closeFlag1 = paramBoolean;
    this.val$k2HintString = paramString1;
    this.val$k3OpenFlag = paramInt;
  }
  
  @Override
  public final void a()
  {
    // When the close flag is set the input string is never pushed, even if non-null.
    if (this.val$closeFlag1) {
      UnityPlayer.access$9900(this.this$0$);
    } else {
      String inputString = this.val$k2HintString;
      // A null hint string sends nothing to native code.
      if (inputString != null) {
        this.this$0$.nativeSetInputString(inputString);
      }
    }
    // A value of 1 reports that the soft input was closed
    if (this.val$k3OpenFlag == 1) {
      this.this$0$.nativeSoftInputClosed();
    }
  }
}
