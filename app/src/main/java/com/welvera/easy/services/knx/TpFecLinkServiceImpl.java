/*
 * Adds, deletes and reads group-address links on FEC products over TP, through function-property
 * calls on property 63 of the context's object index. An add or delete sends one 12-byte frame
 * built from command flags, reserved zero bytes, the group address and the datapoint number. A
 * read walks each requested datapoint number with an iterator, sending 4-byte requests. Each
 * answer with return code 0 puts one group address into a map keyed by datapoint number, and the
 * walk for that datapoint stops at the first non-zero code. A response whose datapoint does not
 * match the request triggers up to five retries, and communicator failures become
 * GroupLinkException with a cause code where one is known.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.LinkCommand;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.link.exception.ReadGroupAddressException;
import com.welvera.easy.services.link.LinkService;
import com.welvera.easy.services.link.LinkServiceContext;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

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
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Link service for FEC products on TP media.
 * 
 */
@Component()
@Service(LinkService.class)
@Properties({@Property(name = "propertyProfile", value = "FEC"),
		@Property(name = "propertyMedia", value = "TP")})
public class TpFecLinkServiceImpl extends AbstractLinkService implements LinkService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public TpFecLinkServiceImpl() {
	}

	@Override
    protected void addOrDeleteGroupAddress(final LinkServiceContext context, final GroupAddress groupAddress, final LinkCommand cmd) throws GroupLinkException {
        // Starts with the add code and switches to the delete code below, so the thrown exception
        // matches the command.
        GroupLinkExceptionCode groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_ADD_GROUP_ADDRESS;
		checkArguments(context.getIndividualAddress(), groupAddress);
		// link command flags
		byte knxCommand = 4;
		if (cmd == LinkCommand.DELETE) {
			knxCommand |= 2;
            groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_DELETE_GROUP_ADDRESS;
        }
		if (context.isTransmit()) {
			knxCommand |= 1;
		}
        final byte[] data = generateDataForAddOrDeleteGroupAddress(context.getDptNumber(), groupAddress, knxCommand);
		try {
            this.logger.info(cmd.name() + " A LINK: try to " + cmd.name().toLowerCase() + " a link with parameter " + context.getIndividualAddress()
                    .toString() + " " + context.getObjectIndex());
			this.communicator.functionPropertyCommand(context.getIndividualAddress(), context.getObjectIndex(), 63, data);
		} catch (final KnxCommunicatorException e) {
			// Only media, product-full and product errors are copied as the cause; any other code
			// leaves the cause unset.
			if (e.getExceptionCode() != null) {
				switch (e.getExceptionCode()) {
				case ERROR_MEDIA:
				case ERROR_PRODUCT_FULL:
				case ERROR_PRODUCT:
                    groupLinkExceptionCode.setCauseExceptionCode(e.getExceptionCode());
					break;
				default:
					break;
				}
			}
            throw new GroupLinkException(
                    MessageFormat.format("Could not {0} group address {1} to Datapoint {2} in Channel ", cmd, groupAddress, context.getDptNumber()), e,
                    groupLinkExceptionCode);
		}
	}

    private byte[] generateDataForAddOrDeleteGroupAddress(final int datapointNumber, final GroupAddress groupAddress, final byte flags) {
        // Layout: flags (1) + zero (1) + reserved (6) + group address (2) + datapoint (2) = 12
        // bytes, big-endian; array() returns the whole backing array.
        final ByteBuffer data = ByteBuffer.allocate(12);
		data.clear();
		data.order(ByteOrder.BIG_ENDIAN);
		data.put(flags);
		data.put((byte) 0);
		// serial number (fec : reserved)
		data.put(new byte[6]);
		// The casts keep only the low 16 bits of the address and the datapoint number.
		data.putShort((short) groupAddress.getAddress());
		data.putShort((short) datapointNumber);
		return data.array();
	}

	@Override
    public Map<Integer, Set<GroupAddress>> readGroupAddresses(final LinkServiceContext context, final Long channelId, final int[] dptNumbers) throws GroupLinkException {
        GroupLinkExceptionCode groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_READ_GROUP_ADDRESS;
        this.logger.debug(
                "READ ALL LINKS: try to read all group addresses with parameter " + context.getIndividualAddress().toString() + " " + context.getObjectIndex() + " "
                        + channelId);
        // Keys are the datapoint numbers read back from the device; a datapoint with no links gets
        // no entry.
        final Map<Integer, Set<GroupAddress>> groupAddressMap = new HashMap<Integer, Set<GroupAddress>>();
		try {
			// The first communicator exception stops reading the remaining datapoints, and
			// handleException always throws, so a partly filled map is never returned.
			for (final int dpNumber : dptNumbers) {
				functionPropertyReadByDptNumber(context.getIndividualAddress(), context.getObjectIndex(), groupAddressMap, dpNumber);
			}

		} catch (final KnxCommunicatorException e) {
			handleException(channelId, groupLinkExceptionCode, e);
		}
		return groupAddressMap;
	}

	// Always ends by throwing: media and product errors get their own message and cause code, and
	// anything else gets the generic message.
	private void handleException(final Long channelId, final GroupLinkExceptionCode exceptionCode, final KnxCommunicatorException e) throws GroupLinkException {
		if (e.getExceptionCode() != null) {

			switch (e.getExceptionCode()) {
			case ERROR_MEDIA:
				exceptionCode.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_MEDIA);
				throw new GroupLinkException(MessageFormat.format("Could not read GroupAddress on Channel {0} {1}", channelId, " of a FecProduct - Error Media exception"), e,
                        exceptionCode);
			case ERROR_PRODUCT:
				exceptionCode.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_PRODUCT);
				throw new GroupLinkException(MessageFormat.format("Could not read GroupAddress on Channel {0} {1}", channelId, " of a FecProduct- Error Product exception"), e,
                        exceptionCode);
			default:
				break;
			}
		}
		throw new GroupLinkException(MessageFormat.format("Could not read GroupAddress on Channel {0} {1}", channelId, ""), e, exceptionCode);

	}

    // One request/response round trip; the returned value is the device's return code, which
    // decides whether the caller keeps iterating.
    private int functionPropertyReadWithIterator(IndividualAddress individualAddress, int objectIndex, Map<Integer, Set<GroupAddress>> groupAddressMap, int dpNumber,
			int iterator) throws KnxCommunicatorException, ReadGroupAddressException {
		byte[] data = generateDataForFunctionPropertyStateRead(dpNumber, iterator);
		byte[] result = this.communicator.functionPropertyStateRead(individualAddress, objectIndex, 63, data);
        return readFunctionPropertyReadResponse(dpNumber, result, groupAddressMap);
    }

    private void functionPropertyReadByDptNumber(IndividualAddress individualAddress, int objectIndex, Map<Integer, Set<GroupAddress>> groupAddressMap, int dptNumber)
			throws KnxCommunicatorException {
		// The loop runs while the code is 0, so returnCode is still 0 whenever a
		// ReadGroupAddressException is caught; the retry receives 0 as its input code.
		int iterator = 0;
		int returnCode = 0x00;
		while (returnCode == 0x00) {
			try {
				sleep();
				returnCode = functionPropertyReadWithIterator(individualAddress, objectIndex, groupAddressMap, dptNumber, iterator);
				iterator++;
            } catch (ReadGroupAddressException e) {
                // If all five retries fail, 0 comes back and the loop moves on to the next
                // iterator, skipping that entry. The iterator increment inside the retry is local,
                // so here the iterator advances by one either way.
                returnCode = retryFunctionPropertyRead(individualAddress, objectIndex, dptNumber, groupAddressMap, returnCode, iterator, e);
				iterator++;
			}
		}
        this.logger.debug(
                CollectionUtils.isNullOrEmpty(groupAddressMap.get(dptNumber)) ? "READ A LINK: no groupAddress found on " + individualAddress.toString() + " " + dptNumber :
                        "READ A LINK: groupAddress found on " + individualAddress.toString() + " " + dptNumber);
	}

    private int retryFunctionPropertyRead(IndividualAddress individualAddress, int objectIndex, int dpNumber, Map<Integer, Set<GroupAddress>> groupAddressMap,
			int inputReturnCode, int iterator, ReadGroupAddressException e) throws KnxCommunicatorException {

        int returnCode = inputReturnCode;
        int attempt = 0;
        // Retries use the same iterator value. The first attempt that does not throw ends the
        // loop, and its return code replaces the input code.
        while (attempt < 5) {
            attempt++;
            this.logger.error("An error occurs during GroupAddress reading " + individualAddress.toString() + " - Object Index : " + objectIndex + " - DataPoint :"
                    + dpNumber + " Attempt :" + attempt, e);

			try {
				sleep();

				returnCode = functionPropertyReadWithIterator(individualAddress, objectIndex, groupAddressMap, dpNumber, iterator);
				iterator++;
                break;
            } catch (ReadGroupAddressException e1) {
                this.logger.error(
                        "An error occurs during GroupAddress reading on " + individualAddress.toString() + " channel " + objectIndex + " datapoint " + dpNumber + " : Attempt "
                                + attempt + " failed ", e1);
			}
        }

		return returnCode;
	}

	// Has no body, so requests are sent back to back with no delay.
	private void sleep() {
	}

    private int readFunctionPropertyReadResponse(Integer dpNumber, byte[] result, Map<Integer, Set<GroupAddress>> groupAddressMap) throws ReadGroupAddressException {
		int returnCode = getReturnCodeFromFunctionPropertyReadResponse(result);
		// Only a zero code makes the response parsed for an address; a non-zero code is returned
		// as-is and ends the caller's walk.
		if (returnCode == 0) {
			GroupAddress groupAddress = getGroupAddressFromFunctionPropertyStateReadResponse(result);
			int readDpNumber = getDptNumberFromFunctionPropertyReadResponse(result);
			// The address is stored under the datapoint number read back before the mismatch
			// check, so it stays in the map even when the exception is then thrown.
			addGroupAddressToMap(groupAddressMap, readDpNumber, groupAddress);
			if (readDpNumber != dpNumber) {
                throw new ReadGroupAddressException("GroupAddress reading : bad datapoint number " + readDpNumber + " (" + dpNumber + ")");
            }
		}
		return returnCode;
	}

    private void addGroupAddressToMap(Map<Integer, Set<GroupAddress>> groupAddressMap, int readDpNumber, GroupAddress groupAddress) {
		// Get-or-create of the set; HashSet drops duplicate addresses, for example one read twice
		// by a retry.
		Set<GroupAddress> groupAddressList = groupAddressMap.get(readDpNumber);
		if (groupAddressList == null) {
            groupAddressList = new HashSet<GroupAddress>();
        }
		groupAddressList.add(groupAddress);
		groupAddressMap.put(readDpNumber, groupAddressList);
	}

	/**
     * <pre>
     * ReturnCode:8="0x00 : no error
     *              0x01 : unknown service
     *              0x02 : standard error
     *              0x03 : address table not loaded
     *              0x04 : no free interface available
     *              0x05 : Link type incompatible with type defined in the bus coupler
     *              0x0f : serial number not reseted
     *              0x10 : The KNX address sequence residing in the Bus Coupler and in the Link passed as a parameter is not the same
     *              
     *              Different return code values are possible according to the error. 
     *              In particular, the return code value 0x0F is returned whenever an attempt is made to allocate an additional FEC link following a first successful allocation without first resetting the bus coupler’s serial number.
     *              </pre>
     * 
     */
	private int getReturnCodeFromFunctionPropertyReadResponse(byte[] result) {
		// The third byte, sign-extended, so 0x80 and above come back negative but still count as
		// non-zero.
		return result[2];
	}

	private int getDptNumberFromFunctionPropertyReadResponse(byte[] result) {
        // Bytes 12 and 13 as an unsigned big-endian number, e.g. 0x01 0x2C gives 300.
        byte[] dpNumberPart = Arrays.copyOfRange(result, 12, 14);
		BigInteger dpNumberPartAsInt = new BigInteger(1, dpNumberPart);
		return dpNumberPartAsInt.intValue();
	}

	private GroupAddress getGroupAddressFromFunctionPropertyStateReadResponse(byte[] result) {

        // Bytes 10 and 11 as unsigned big-endian, e.g. 0x08 0x01 gives 2049.
        byte[] groupAddressPart = Arrays.copyOfRange(result, 10, 12);
		BigInteger groupAddressNumber = new BigInteger(1, groupAddressPart);
		return new GroupAddress(groupAddressNumber.intValue());
	}

    private byte[] generateDataForFunctionPropertyStateRead(final Integer dpNumber, final int iteratorValue) {
        // Layout: zero byte, datapoint number as 2 bytes, iterator as 1 byte. The iterator is cast
        // to a byte, so 256 is sent as 0.
        final ByteBuffer data = ByteBuffer.allocate(4);
		data.clear();
		data.order(ByteOrder.BIG_ENDIAN);
		data.put((byte) 0);
		data.putShort(dpNumber.shortValue());
		data.put((byte) iteratorValue);
		return data.array();
	}

    // The group address is checked first, so when both arguments are null the error is
    // BAD_ARGUMENT.
    private void checkArguments(final IndividualAddress individualAddress, final GroupAddress groupAddress) throws GroupLinkException {
		if (groupAddress == null) {
			throw new GroupLinkException("null Argument", GroupLinkExceptionCode.BAD_ARGUMENT);
		}
		if (individualAddress == null) {
            throw new GroupLinkException("Could not retrieve the product address from context", GroupLinkExceptionCode.COULD_NOT_GET_INDIVIDUAL_ADDRESS);
        }
    }

}
