// Stand-in for Forge's event base: cancelable events say so and carry the flag.
package net.minecraftforge.eventbus.api;
public class Event {
  private boolean canceled;
  public boolean isCancelable() { return false; }
  public boolean isCanceled() { return canceled; }
  public void setCanceled(boolean cancel) { if (!isCancelable()) throw new UnsupportedOperationException(getClass().getName() + " is not cancelable"); canceled = cancel; }
}
