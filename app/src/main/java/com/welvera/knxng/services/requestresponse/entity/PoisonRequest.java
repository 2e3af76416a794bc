/*
 * A request with fixed id 1, no persistence and the lowest possible priority, and every other
 * field null, zero or false.
 */
package com.welvera.knxng.services.requestresponse.entity;

public class PoisonRequest extends Request
{

    private static final long serialVersionUID = -61379076481206977L;


    public PoisonRequest()
    {
        // Calls the Request constructor directly, so RequestBuilder validation is not applied.
        super(Long.valueOf(1L), false, RequestPriorityConstants.POISON_REQUEST_PRIORITY, null, null, null, null, null, 0, null, null,
                null,false,false);
    }

}
