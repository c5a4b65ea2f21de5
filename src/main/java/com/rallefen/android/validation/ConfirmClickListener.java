/*
 * Dialog click listener that sends a button press to one of two static handlers, chosen by kind,
 * and passes along the shared confirmation flag array and latch.
 */
package com.rallefen.android.validation;

public final class ConfirmClickListener
implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    final boolean[] confirmed;
    final java.util.concurrent.CountDownLatch latch;
public ConfirmClickListener(boolean[] confirmed, java.util.concurrent.CountDownLatch latch, int kind) {
this.kind = kind;
this.confirmed = confirmed;
this.latch = latch; }
@Override
public final void onClick(android.content.DialogInterface dialog, int which) {
// Kind 0 goes to UcardRuntime.confirmPositive, and every other value goes to the ShortVideoRuntime
// handler.
switch (kind) {
case 0: UcardRuntime.confirmPositive(confirmed, latch, dialog, which); break;
default: ShortVideoRuntime.lambda$start$1(confirmed, latch, dialog, which); break;
} }
}
