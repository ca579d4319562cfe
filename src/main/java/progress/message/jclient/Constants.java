package progress.message.jclient;

/**
 * Constants of the client's settings.
 */
public interface Constants {

   /** Async delivery mode: sends wait for the broker unless their delivery mode says otherwise. */
   Integer ASYNC_DELIVERY_MODE_UNSPECIFIED = 0;

   /** Async delivery mode: persistent and replicated sends do not wait for the broker. */
   Integer ASYNC_DELIVERY_MODE_ENABLED = 1;

   /** Async delivery mode: sends wait for the broker except NON_PERSISTENT_ASYNC ones. */
   Integer ASYNC_DELIVERY_MODE_DISABLED = 2;
}
