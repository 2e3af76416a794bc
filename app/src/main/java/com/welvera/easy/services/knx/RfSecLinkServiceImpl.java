/*
 * Adds, deletes and reads group address links of RF products for the SEC profile, using function
 * property commands and state reads sent through the inherited communicator.
 * addOrDeleteGroupAddress packs a 12-byte request: the command flag, the group address's serial
 * number and address, and the datapoint number offset by the context's base offset.
 * readGroupAddresses pages through the product's links one state read at a time, decoding each
 * response into a map from datapoint number to group addresses. It then keeps only the requested
 * datapoints, re-keyed without the offset. RF coupler filters are locked around the communication
 * and unlocked in finally blocks, and KNX failures become GroupLinkException.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.LinkCommand;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.services.link.LinkService;
import com.welvera.easy.services.link.LinkServiceContext;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(LinkService.class)
@Properties({ @Property(name = "propertyProfile", value = "SEC"),
    @Property(name = "propertyMedia", value = "RF") })
public class RfSecLinkServiceImpl extends AbstractLinkService implements LinkService{

  // A response whose return code byte equals this value carries one link entry and lets the read
  // loop ask for the next index; any other value ends the loop.
  private static final int RETURN_CODE_OK = 0x00;
  private static final int RETURN_CODE_POSITION = 0x02;

	private static final String IN_CHANNEL = " in Channel ";
	private static final String TO_DATAPOINT = " to Datapoint ";
	private static final String GROUP_ADDRESS = " group address ";
	private static final String COULDN_T = "Couldn't ";
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	// Bound and unbound through the methods at the end of the class; used to lock filters before
	// each command or state read and to release them afterwards.
	@Reference
	CouplerFiltersControllerService couplerFiltersControllerService;

	@Override
	protected void addOrDeleteGroupAddress(LinkServiceContext context,
			GroupAddress genericGroupAddress, LinkCommand cmd)
			throws GroupLinkException {
		// The cast requires the caller to pass an ExtendedGroupAddress, because the serial number
		// it carries is written into the request.
		ExtendedGroupAddress groupAddress = (ExtendedGroupAddress) genericGroupAddress;
		checkArguments(context.getIndividualAddress(), groupAddress);

		GroupLinkExceptionCode groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_ADD_GROUP_ADDRESS;
		// The first request byte is 0x00 for an add and 0x01 for a delete, and the exception code
		// switches with it so error reports name the operation that failed.
		byte knxCommand = 0x00;
		if (cmd == LinkCommand.DELETE) {
			knxCommand |= 0x01;
			groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_DELETE_GROUP_ADDRESS;
		}
		// Example: base offset 10 and datapoint 3 give 13, which is written as the bytes 0x00 0x0D
		// at the end of the request.
		int datapointNumber = context.getBaseOffset() + context.getDptNumber();

		byte[] data = generateData(datapointNumber, groupAddress, knxCommand);

		try {
		  logger.info(cmd.name() +" A LINK: try to " + cmd.name().toLowerCase() + " a link with parameter " +
		      context.getIndividualAddress().toString()+ " " + context.getObjectIndex());
	     // Start filters for Link Service in RF media 
          couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			communicator.functionPropertyCommand(
					context.getIndividualAddress(), context.getObjectIndex(),
					63, data);
		} catch (AbstractKnxException e) {
			// Only ERROR_MEDIA and ERROR_PRODUCT record the KNX code as cause on the link
			// exception code; other or missing codes fall through to the generic throw below.
			if (e.getExceptionCode() != null) {
				switch (e.getExceptionCode()) {
				case ERROR_MEDIA:
				case ERROR_PRODUCT:
					groupLinkExceptionCode.setCauseExceptionCode(e
							.getExceptionCode());
					throw new GroupLinkException(COULDN_T + cmd
							+ GROUP_ADDRESS + groupAddress + TO_DATAPOINT
							+ context.getDptNumber() + IN_CHANNEL, e,
							groupLinkExceptionCode);
				default:
					break;
				}
			}
			throw new GroupLinkException(COULDN_T + cmd + GROUP_ADDRESS
					+ groupAddress + TO_DATAPOINT + context.getDptNumber()
					+ IN_CHANNEL, e, groupLinkExceptionCode);
		} finally{
		  // stop filters
		   couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	/**
	 * @param individualAddress
	 * @param groupAddress
	 * @throws GroupLinkException
	 */
	private void checkArguments(IndividualAddress individualAddress,
			ExtendedGroupAddress groupAddress) throws GroupLinkException {
		// The group address is checked first, so BAD_ARGUMENT is reported even when the individual
		// address is missing as well.
		if (groupAddress == null) {
			throw new GroupLinkException("null Argument",
					GroupLinkExceptionCode.BAD_ARGUMENT);
		}

		if (individualAddress == null) {
			throw new GroupLinkException(
					"Could not retrieve the product address from context",
					GroupLinkExceptionCode.COULD_NOT_GET_INDIVIDUAL_ADDRESS);
		}
	}

	private byte[] generateData(int datapointNumber,
			ExtendedGroupAddress groupAddress, byte flags) {
		// Big-endian layout: flags, a zero byte, the serial number, the 16-bit group address and
		// the 16-bit datapoint number. These fields leave six bytes for the serial number, so a
		// longer one makes put throw BufferOverflowException.
		ByteBuffer data = ByteBuffer.allocate(12);
		data.clear();
		data.order(ByteOrder.BIG_ENDIAN);
		data.put(flags);
		data.put((byte) 0x00);
		data.put(groupAddress.getSerialNumber().getBytes());
		// The cast to short keeps only the low 16 bits, so a value above 65535 wraps.
		data.putShort((short) groupAddress.getAddress());
		data.putShort((short) datapointNumber);
		return data.array();
	}

	@Override
	public Map<Integer, Set<GroupAddress>> readGroupAddresses(
			LinkServiceContext context, Long channelId, int[] dptNumbers)
			throws GroupLinkException {
	  logger.debug("READ ALL LINKS: try to read all group addresses with parameter " +
              context.getIndividualAddress().toString() + " " + context.getObjectIndex() + " " + channelId);
	  // Stays empty when none of the requested datapoints has a link; it is returned only on
	  // success, because handleException always throws.
	  Map<Integer, Set<GroupAddress>> groupAddressMap = new HashMap<>();
		try {
			Map<Integer, Set<GroupAddress>> productGroupAddressMap = readGroupAddressByProduct(
			        context.getIndividualAddress(), context.getObjectIndex());
			for (int dpNumber : dptNumbers) {
				// Example: base offset 10 and dptNumbers {1, 2} look up keys 11 and 12; if only 11
				// was read, the result is {1: its set}.
				int datapointNumber = context.getBaseOffset() + dpNumber;
				if (productGroupAddressMap.containsKey(datapointNumber)) {
					groupAddressMap.put(dpNumber,
							productGroupAddressMap.get(datapointNumber));
				}
			}
		} catch (AbstractKnxException e) {
		  handleException(channelId, GroupLinkExceptionCode.COULD_NOT_READ_GROUP_ADDRESS, e);
		} finally{
		  // Stop filters 
		  couplerFiltersControllerService.unlockAndStopFilters();
         }
		return groupAddressMap;
	}

	/**
	 * @param individualAddress
	 * @param objectIndex
	 * @return The map of group addresses of one product in RF mode
	 * @throws AbstractKnxException
	 */
	private Map<Integer, Set<GroupAddress>> readGroupAddressByProduct(
			IndividualAddress individualAddress, Integer objectIndex) throws AbstractKnxException {
		// Index of the next link entry to request, starting at 0 and advancing by one after each
		// response.
		int iterator = 0;
		int returnCode = RETURN_CODE_OK;
		Map<Integer, Set<GroupAddress>> groupAddressMap = new HashMap<>();
		while (returnCode == RETURN_CODE_OK) {
          // Locks the RF filters before each state read; readGroupAddresses releases them in its
          // finally block.
          couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
		    returnCode = functionPropertyReadWithIterator(individualAddress, objectIndex,
					groupAddressMap, iterator);
			iterator++;
		}
		return groupAddressMap;
	}

	/**
	 * @param individualAddress
	 * @param objectIndex
	 * @param groupAddressMap
	 * @param iterator
	 * @return the return code of the response of the Function Property Read
	 * @throws KnxCommunicatorException
	 */
	private int functionPropertyReadWithIterator(
			IndividualAddress individualAddress, int objectIndex,
			Map<Integer, Set<GroupAddress>> groupAddressMap, int iterator)
			throws KnxCommunicatorException {
		byte[] data = generateDataForFunctionPropertyStateRead(iterator);
		// Uses the same property id, 63, that addOrDeleteGroupAddress targets with its command.
		byte[] result = communicator.functionPropertyStateRead(
				individualAddress, objectIndex, 63, data);
		int returnCode = readFunctionPropertyReadResponse(result,
				groupAddressMap);
		return returnCode;
	}

	/**
	 * @param channelId
	 * @param exceptionCode
	 * @param exception
	 * @throws GroupLinkException
	 */
	private void handleException(Long channelId,
			GroupLinkExceptionCode exceptionCode, AbstractKnxException exception)
			throws GroupLinkException {
		// Each branch ends in a throw, so this method never returns normally; its only effect for
		// callers is the exception it raises.
		if (exception.getExceptionCode() != null) {
			switch (exception.getExceptionCode()) {
			case ERROR_MEDIA:
				exceptionCode
						.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_MEDIA);
				throw new GroupLinkException(MessageFormat.format(
						"Could not read GroupAddress on Channel {0} {1}",
						channelId, " of a FecProduct - Error Media exception"),
						exception, exceptionCode);
			case ERROR_PRODUCT:
				exceptionCode
						.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_PRODUCT);
				throw new GroupLinkException(MessageFormat.format(
						"Could not read GroupAddress on Channel {0} {1}",
						channelId, " of a FecProduct- Error Product exception"),
						exception, exceptionCode);
			default:
				break;

			}
		}
		// Reached for any code other than the two above, or a null code, with an empty detail at
		// the end of the message.
		throw new GroupLinkException(MessageFormat.format(
				"Could not read GroupAddress on Channel {0} {1}", channelId, ""),
				exception, exceptionCode);
	}

	private byte[] generateDataForFunctionPropertyStateRead(int iteratorValue) {
		// Two bytes: a zero, then the iterator value cut to its low 8 bits, so an index of 256
		// would be sent as 0.
		ByteBuffer data = ByteBuffer.allocate(2);
		data.clear();
		data.order(ByteOrder.BIG_ENDIAN);
		data.put((byte) 0x00);
		data.put((byte) iteratorValue);
		return data.array();
	}

	private int readFunctionPropertyReadResponse(byte[] result,
			Map<Integer, Set<GroupAddress>> groupAddressMap) {
		// Byte 2 of the response is the return code; it is sign-extended, so 0xFF reads as -1,
		// which is not OK and stops the read loop.
		int returnCode = result[2];
		if (returnCode == RETURN_CODE_OK) {
			GroupAddress groupAddress = getGroupAddressFromFunctionPropertyStateReadResponse(result);
			int readDpNumber = getDptNumberFromFunctionPropertyReadResponse(result);
			addGroupAddressToMap(groupAddressMap, readDpNumber, groupAddress);
		}
		return returnCode;
	}

	/**
	 * @param result the Function Property State Read response
	 * @return the datapoint number read from the response
	 */
	private int getDptNumberFromFunctionPropertyReadResponse(byte[] result) {
		// Bytes 12 and 13 are read as an unsigned big-endian number, so 0x00 0x0D gives 13; this
		// is the offset datapoint number that readGroupAddresses looks up.
		byte[] dpNumberPart = Arrays.copyOfRange(result, 12, 14);
		BigInteger dpNumberPartAsInt = new BigInteger(1, dpNumberPart);
		return dpNumberPartAsInt.intValue();
	}

	private GroupAddress getGroupAddressFromFunctionPropertyStateReadResponse(
			byte[] result) {
		// Bytes 4 to 9 hold the serial number and bytes 10 to 11 the group address; BigInteger
		// with signum 1 keeps the value unsigned, so 0xFF 0xFE gives 65534.
		byte[] serialNumberPart = Arrays.copyOfRange(result, 4, 10);
		byte[] groupAddressPart = Arrays.copyOfRange(result, 10, 12);
		BigInteger groupAddressValue = new BigInteger(1, groupAddressPart);
		SerialNumber serialNumber = new SerialNumber(serialNumberPart);
		return new ExtendedGroupAddress(groupAddressValue.intValue(),
				serialNumber);
	}

	/**
	 * @param groupAddressMap
	 * @param readDpNumber
	 * @param groupAddress
	 */
	private void addGroupAddressToMap(
			Map<Integer, Set<GroupAddress>> groupAddressMap, int readDpNumber,
			GroupAddress groupAddress) {
		// Creates the set on the first entry for a datapoint; as a HashSet, it keeps a group
		// address reported twice for the same datapoint only once, going by GroupAddress equality.
		Set<GroupAddress> groupAddressList = groupAddressMap
				.get(readDpNumber);
		if (groupAddressList == null) {
			groupAddressList = new HashSet<>();
		}
		groupAddressList.add(groupAddress);
		groupAddressMap.put(readDpNumber, groupAddressList);

	}
	
	  protected void bindCouplerFiltersControllerService(
             CouplerFiltersControllerService couplerFiltersControllerService) {
             this.couplerFiltersControllerService = couplerFiltersControllerService;
           }
         
         // Clears the field only when the departing service is the one currently held, so a late
         // unbind leaves a newer binding in place.
         protected void unbindCouplerFiltersControllerService(
                 CouplerFiltersControllerService couplerFiltersControllerService) {
               if( this.couplerFiltersControllerService  == couplerFiltersControllerService )
                this.couplerFiltersControllerService  =  null;
         }
}
