/*
 * Callback that receives a message buffer and the object it came from.
 */
package unnamed;

public abstract interface MessageHandler
{
  public abstract void handle(Object source, MessageBuffer message);
}
