/*
 * Coupler failure that carries a KnxCommunicationExceptionCode next to the message; the
 * constructor taking a Throwable chains it as the cause, and the other passes only the message up.
 */
package com.welvera.easy.knx.communication.exceptions;

import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

public class KnxCouplerException extends AbstractKnxException
{
  private static final long serialVersionUID = 4337954307762759728L;
  /**
   * Final and set in both constructors, so the code cannot change after construction.
   */
  private final KnxCommunicationExceptionCode exceptionCode;

  public KnxCommunicationExceptionCode getExceptionCode()
  {
    return this.exceptionCode;
  }

  public KnxCouplerException(String message, Throwable cause, KnxCommunicationExceptionCode exceptionCode) {
    super(message, cause);
    this.exceptionCode = exceptionCode;
  }

  public KnxCouplerException(String message, KnxCommunicationExceptionCode exceptionCode) {
    super(message);
    this.exceptionCode = exceptionCode;
  }
}
