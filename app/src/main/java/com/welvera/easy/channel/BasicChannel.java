package com.welvera.easy.channel;

/**
 * Basic channel.
 */
public final class BasicChannel extends AbstractBasicChannel {

  /** serial version uid. */
  private static final long serialVersionUID = 3877638808076435411L;

  /**
   * Construct the channel with its identifier.
   *
   * @param id
   */
  public BasicChannel(Long id) {
    super(id);
  }

  /**
   * @return null for a basic channel
   */
  @Override
  public Parameter getFunctionParameter() {
    // Always null here, so callers of getFunctionParameter must handle null for basic channels.
    return null;
  }

  /**
   * @return null for a basic channel
   */
  @Override
  public Integer getUserFunctionId() {
    // Always null for a basic channel.
    return null;
  }

}
