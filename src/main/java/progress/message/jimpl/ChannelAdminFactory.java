package progress.message.jimpl;

/**
 * Makes the channel admin of a message's channel.
 */
public class ChannelAdminFactory {

  private static final ChannelAdminFactory FACTORY = new ChannelAdminFactory();

  public static ChannelAdminFactory getChannelAdminFactory() {
    return FACTORY;
  }

  /** A new instance of the ChannelAdmin class that the channel names. */
  @SuppressWarnings("deprecation")
  public ChannelAdmin createChannelAdmin(String channel)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    // The channel is a class name, built through its no-argument constructor; a class that is no
    // ChannelAdmin fails the cast with ClassCastException.
    return (ChannelAdmin) Class.forName(channel).newInstance();
  }
}
