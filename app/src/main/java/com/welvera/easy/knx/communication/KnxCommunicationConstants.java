package com.welvera.easy.knx.communication;

/**
 * The KNX Communication operational constants members
 */
public class KnxCommunicationConstants {
    /** Topic to send event when the KNX connection of the media service change. */
    public static final String MEDIA_CONNECT = "com/welvera/knxng/services/media/connected";
    /**
     * Counterpart of MEDIA_CONNECT under the same topic prefix, so one wildcard subscription on
     * that prefix receives both connection events.
     */
    public static final String MEDIA_DISCONNECT = "com/welvera/knxng/services/media/disconnected";

    /** Knx Service PID. */
    public static final String KNX_MEDIA_SERVICE_NAME = "com.welvera.easy.knx.communication.KnxMediaService.pid";
    /**
     * Same string as KNX_MEDIA_SERVICE_NAME. If the PID changes, change both, or the name and the
     * PID will point to different configurations.
     */
    public static final String KNX_MEDIA_SERVICE_PID = "com.welvera.easy.knx.communication.KnxMediaService.pid";
    /**
     * Human-readable text for the media service configuration. It has no effect on behaviour.
     */
    public static final String KNX_MEDIA_SERVICE_DESCRIPTION = "Initial configuration of the KNX media service";

    /** TP KNX Communicator Service PID. */
    public static final String KNX_TP_KNX_COMMUNICATOR_SERVICE_NAME = "com.welvera.easy.services.knx.communicator.tp.impl.pid";
    /**
     * Same string as KNX_TP_KNX_COMMUNICATOR_SERVICE_NAME. Keep both in step for the same reason
     * as the media service pair.
     */
    public static final String KNX_TP_KNX_COMMUNICATOR_SERVICE_PID = "com.welvera.easy.services.knx.communicator.tp.impl.pid";
    /**
     * Human-readable text for the TP communicator configuration. It has no effect on behaviour.
     */
    public static final String KNX_TP_KNX_COMMUNICATOR_SERVICE_DESCRIPTION = "Configuration of TP KNX Communicator";

    /**
     * Uses the "easy/media" root rather than "services/media", so a subscriber to the connect and
     * disconnect prefix does not receive address changes.
     */
    public static final String KNX_MEDIA_SERVICE_EVENT_TOPIC = "com/welvera/knxng/easy/media/physicalAddress/CHANGED";

    /** Default timeout value for KNX Request-Response operation in millisecond. */
    public static final int KNX_TIMEOUT_DEFAULT_VALUE = 5000;
    /** KNX timeout configurable property name. */
    public static final String KNX_TIMEOUT_PROPERTY = "knxtimeout";
    /** Label for property KNX timeout. */
    public static final String KNX_TIMEOUT_LABEL = "KNX timeout";
    /** Field description for property KNX timeout. */
    public static final String KNX_TIMEOUT_DESCRIPTION = "KNX Timeout for Request Response.";

    /** Default read timeout value for EasyKnx operation in millisecond. */
    public static final long KNX_READ_TIMEOUT_DEFAULT_VALUE = 1000;
    /** KNX read timeout configurable property name. */
    public static final String KNX_READ_TIMEOUT_PROPERTY = "knxreadtimeout";
    /** Label for property KNX read timeout. */
    public static final String KNX_READ_TIMEOUT_LABEL = "KNX Read Timeout";
    /** Field description for property KNX read timeout. */
    public static final String KNX_READ_TIMEOUT_DESCRIPTION = "KNX Read Timeout for TP KNX.";

    /** Default write timeout value for EasyKnx operation in millisecond. */
    public static final long KNX_WRITE_TIMEOUT_DEFAULT_VALUE = 1000;
    /** KNX write timeout configurable property name. */
    public static final String KNX_WRITE_TIMEOUT_PROPERTY = "knxwritetimeout";
    /** Label for property KNX write timeout. */
    public static final String KNX_WRITE_TIMEOUT_LABEL = "KNX Write Timeout";
    /** Field description for property KNX write timeout. */
    public static final String KNX_WRITE_TIMEOUT_DESCRIPTION = "KNX Write Timeout for TP KNX.";

    /** Default delay value for the KNX board monitoring timer in seconds. */
    public static final int KNX_BOARD_DELAY_TIMER_DEFAULT_VALUE = 10;
    /** KNX timer delay configurable property name. */
    public static final String KNX_BOARD_DELAY_TIMER_PROPERTY = "knxdelaytimer";
    /** Label for property KNX timer delay. */
    public static final String KNX_BOARD_DELAY_TIMER_LABEL = "Timer delay.";
    /** Field description for property KNX timer delay. */
    public static final String KNX_BOARD_DELAY_TIMER_DESCRIPTION =
            "Delay used by the timer to check if we have received a ping frame from the knx board (s).";

    /** Coupler Configurable PID System Property. */
    public static final String KNX_COUPLER_CONFIGURABLE_NAME = "RfCoupler";

    /** Configurables properties name */
    public static final String KNX_COUPLER_CONF_NODE = "CouplerConfiguration";

    /** InstallPin configurable property name. */
    public static final String KNX_COUPLER_CONF_INSTALL_PIN_NAME = "InstallPin";
    /** DomainAddress configurable property name. */
    public static final String KNX_COUPLER_CONF_DOMAIN_ADDRESS_NAME = "DomainAddress";
    /** AddressTranslations configurable property name. */
    public static final String KNX_COUPLER_CONF_TRANSLATIONS_NODE = "Translations";
    /** TP address configurable property name. */
    public static final String KNX_COUPLER_CONF_TRANSLATION_TP_ADDRESS = "TPAddress";
    /** RF address configurable property name. */
    public static final String KNX_COUPLER_CONF_TRANSLATION_RF_ADDRESS = "RfAddress";
    /** serialNumber property name. */
    public static final String KNX_COUPLER_CONF_SERIAL_NUMBER = "serialNumber";

    /** PRS configuration for welvera monitor Board */
    public static final String KNX_MONITOR_BOARD_PRS = "welvera.knxboard.monitor";

    /** Welvera manufacturer code. */
    public static final int KNX_WELVERA_MANUF_CODE = 0x09;
    /** Berker manufacturer code. */
    public static final int KNX_BERKER_MANUF_CODE = 0x06;
    /** Welvera KNX Coupler Device Type. */
    public static final int KNX_WELVERA_COUPLER_DEVICE_TYPE = 0x208A;
    /** Berker KNX Coupler Device Type. */
    public static final int KNX_BERKER_COUPLER_DEVICE_TYPE = (short) 0xE001;

    /** SN property address to write in KNX. */
    public static final byte IA_SN_WRITE = (byte) 0xDE;
    /** SN property address to read in KNX. */
    public static final byte IA_SN_READ = (byte) 0xDC;
    /** DoA property address to write in KNX. */
    public static final byte DOA_SN_WRITE = (byte) 0xEE;
    /** DoA property address to read in KNX. */
    public static final byte DOA_SN_READ = (byte) 0xEC;

    /** enables reception of group-telegrams sent to multicast Addresses listed in group address table. */
    public static final byte[] GROUP_MULTICAST_ROUTE = new byte[] { 0x7 };
    /** enables reception of group-telegrams sent to multicast Addresses listed in group address table. */
    public static final byte[] GROUP_MULTICAST_TABLE = new byte[] { 0xF };
    /** blocks forwarding of frames with broadcast address to CEMI server or KNX network. */
    public static final byte[] P2P_BROADCAST_BLOCKED = new byte[] { 0xA };
    /** routes frames with broadcast addresses from any interface ("P2P-subnet-routing"). */
    public static final byte[] P2P_BROADCAST_ROUTED = new byte[] { 0x9 };
    /** blocks system domain broadcasts. */
    public static final byte[] SYSTEM_BROADCAST_BLOCKED = new byte[] { 0x0 };
    /** broadcasts to any interface ("system domain broadcast"). */
    public static final byte[] SYSTEM_BROADCAST_ALLOWED = new byte[] { (byte) 0xFF };

    public static final int UNSIGNIFICANT_BYTES = 4;
    /** max knx frame byte length. */
    public static final int SIZE_MAX_STANDARD_FRAME = 0x0A;
    /** response frame for read DoA byte length. */
    public static final int SIZE_DOA_RESPONSE_FRAME = 0x0E;

    /** pin code start address. */
    public static final byte PIN_CODE_START_DATA = 0x0;
    /** Pin code for access protected openwebnet rf services. */
    public static final byte PIN_CODE_N_ACCESS_ALL = (byte) 0x40;
    /** Pin code for access protected openwebnet rf services. */
    public static final byte PIN_CODE_N_ACCESS_NEW = (byte) 0x41;
    /** Pin code for access protected openwebnet rf services. */
    public static final byte PIN_CODE_N_ENTER_CONFIG = (byte) 0x42;
    /** Pin code for access protected openwebnet rf services. */
    public static final byte PIN_CODE_N_QUIT_CONFIG = (byte) 0x43;
    /** EMPTY PIN Code read after serial */
    public static final byte[] EMPTY_PIN_CODE = new byte[] { 0x00, 0x00 };
    /** data pin code to access protected openwebnet rf services. */
    public static final byte[] DATA_PIN_CODE_ACCESS_ALL = new byte[] { PIN_CODE_START_DATA, EMPTY_PIN_CODE[0],
            EMPTY_PIN_CODE[1], PIN_CODE_N_ACCESS_ALL };
    /** data pin code to access protected openwebnet rf services. */
    public static final byte[] DATA_PIN_CODE_ACCESS_NEW = new byte[] { PIN_CODE_START_DATA, EMPTY_PIN_CODE[0],
            EMPTY_PIN_CODE[1], PIN_CODE_N_ACCESS_NEW };
    /** PID configuration for T'100 and T'3. */
    public static final byte[] PID_CONFIG_TYPE_TX100 = new byte[] { 0x01 };

    /** temporary PIN code for init protected services. */
    public static final byte[] TEMPORARY_PINCODE = new byte[] { 0x36, 0x15 };
    /** empty serial number. */
    public static final byte[] EMPTY_SERIAL_NUMBER = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /** max waiting time before timeout for rf responses. */
    public static final Long MAX_WAIT_TIME_RF = 6500L;

    /**
     * Configuration property key for the coupler filter timer. The default, label and description
     * below belong with it.
     */
    public static final String COUPLER_FILTER_TIMER_REFRESH_TIME = "couplerFilterTimerRefreshTime";
    /**
     * Held as a String, unlike the numeric defaults above, so it has to be parsed before it can be
     * used as a number.
     */
    public static final String COUPLER_FILTER_TIMER_REFRESH_TIME_DEFAULT_VALUE = "2000";
    /**
     * Label shown with the property. Changing it does not rename the key.
     */
    public static final String COUPLER_FILTER_TIMER_REFRESH_TIME_LABEL = "coupler filter timer";
    /**
     * Description shown with the property. Changing it does not rename the key.
     */
    public static final String COUPLER_FILTER_TIMER_REFRESH_TIME_DISCRIPTION = "the refresh time for the coupler Filter";

    /**
     * Hidden ctr.
     */
    private KnxCommunicationConstants() {
    }
}
