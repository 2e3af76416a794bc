/*
 * Named integer priorities and the default priority group; several names share a value, such as -1
 * and 2.
 */
package com.welvera.knxng.services.requestresponse.entity;

public class RequestPriorityConstants
{
    /**
     * Integer.MIN_VALUE, smaller than every other priority here.
     */
    public static final int POISON_REQUEST_PRIORITY=Integer.MIN_VALUE;
    public static final int STOP_LOCALIZATION_PRIORITY=-2;
    public static final int READ_SN_PRODUCT_CHECK_INSTALL=-1;
    public static final int HIGH_PRIORITY_COUPLER_REQUEST=-1;
    public static final int DEFAULT_REQUEST_PRIORITY=1;
    public static final int LABEL_PRIORITY=2;
    public static final int WRITE_INIT_PARAMETER_FRAME_PRIORITY=2;
    public static final int PRODUCT_RESTART_LOW_PRIORITY=25;
    public static final int WRAP_UP_RF_DISCOVERY_PRIORITY=40;  
    public static final int LINK_ADD_SUPERVISION_GROUPADDRESS=100;
    public static final int DEFAULT_PRIORITY_GROUP=1;

    /**
     * Private, so the class holds constants only and cannot be instantiated.
     */
    private RequestPriorityConstants()  {  super();  }

}
