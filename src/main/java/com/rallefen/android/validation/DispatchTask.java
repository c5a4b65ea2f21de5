/*
 * Runnable that holds a target object and two ints and, when run, forwards them to one of four
 * handlers selected by kind.
 */
package com.rallefen.android.validation;

public final class DispatchTask implements Runnable {
    public final int kind;
final Object target;
final int first;
final int second;
public DispatchTask(Object target, int first, int second, int kind) {
this.kind = kind;
this.target = target;
this.first = first;
this.second = second; }
@Override
public final void run() {
// Kind 0 calls fireTimer on a UcardRuntime, and kinds 1 and 2 call static runtime handlers. Any
// other value casts the target to HorizontalScrollView for the WebsiteBuilderView handler, so a
// target of the wrong type fails with ClassCastException.
switch (kind) {
case 0: ((UcardRuntime) target).fireTimer(first, second); break;
case 1: ExchangeRuntime.lambda$dispatch$0((ExchangeRuntime) target, first, second); break;
case 2: ShortVideoRuntime.lambda$fling$3((ShortVideoRuntime) target, first, second); break;
default: WebsiteBuilderView.lambda$focus$9((android.widget.HorizontalScrollView) target, first, second); break;
} }
}
