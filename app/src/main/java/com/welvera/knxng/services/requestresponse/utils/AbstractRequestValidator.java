package com.welvera.knxng.services.requestresponse.utils;

import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;
import com.welvera.osgi.fw.utils.validation.ValidationException;
import com.welvera.osgi.fw.utils.validation.Validator;

import java.util.List;
import java.util.Map;

/**
 * This class is serving a basic behaviour for several validation component : validations that are depending on the a list of supported request types, and aimed to validate a given request.
 */
public abstract class AbstractRequestValidator implements Validator<Request> {

  /**
   * Must not be null, because validate() calls contains() on it.
   */
  private final List<String> supportedRequests;

  protected Map<String, Class<?>> map;

  /**
   * Constructor for AbstractRequestValidator.
   *
   * @param supportedRequests List<String>
   */
  public AbstractRequestValidator(final List<String> supportedRequests) {
    this.supportedRequests = supportedRequests;
  }

  @Override
  public void validate(final Request request) {
    // check if the request is not null
    if (request == null) {
      // throwException always throws here, so the type check below never runs on a null request.
      // An override that returns instead would lead to a NullPointerException.
      throwException(RequestResponseExceptionCode.NO_REQUEST, "The request is null");
    }

    // check if the list supportedRequests contains the request type
    if (!supportedRequests.contains(request.getType())) {
      throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED, "The request " + request.getType() + " is not supported by this provider");
    }
  }

  /**
   * Throws a validation exception built from the given code and message.
   *
   * @param exceptionCode the code of the exception
   * @param exceptionMessage the message of the exception
   */
  protected void throwException(final ExceptionCode exceptionCode, final String exceptionMessage) {
    // The code's toString() is used as the exception code.
    throw new ValidationException(exceptionCode.toString(), exceptionMessage);
  }

}
