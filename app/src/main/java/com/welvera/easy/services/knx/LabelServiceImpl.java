/*
 * Stores text labels as KNX device property values and reads them back, moving the bytes in fixed
 * 10-byte blocks. On write, getData turns the label into bytes, and location ids become location
 * names joined by a separator via the locations service. sendDataBlock then writes each block at a
 * 1-based element index, and sendLastEmptyBlock adds a zero block when the data exactly fills
 * whole blocks but not the full capacity. On read, readDataBlock fetches blocks until one comes
 * back short or capacity is reached, appendBytes joins them, and convertData maps a name path back
 * to a location id. The communicator and locations service are injected references shared by every
 * method.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.common.PropertyId;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.channel.LabelService;
import com.welvera.osgi.fw.services.topology.Location;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class LabelServiceImpl implements LabelService {

  /**
   * Joins location names on write and splits them on read, so a name containing this character
   * would come back as extra path levels.
   */
  private static final char LOCATION_SEPARATOR = '\u001E';
  /**
   * Bytes per property write or read. The element count per block is BLOCK_SIZE divided by element
   * size, so size 1 gives 10 elements and size 2 gives 5.
   */
  private static final int BLOCK_SIZE = 10;
  /**
   * Offset of the payload in a propertyRead response; the bytes before it are skipped.
   */
  private static final int READ_BLOCK_DATA_INDEX = 4;

  @Reference
  private KnxCommunicator communicator;

  @Reference
  private LocationsService locationsService;

  @Override
  public void writeLabel(IndividualAddress address, Channel channel, Map.Entry<String, Object> label) throws ChannelException {
    // Runs before getObjectIndex, which would dereference a null channel.
    checkParams(address, channel, label);
    int objectIndex = getObjectIndex(channel);
    PropertyId propertyId = PropertyId.getEnum(label.getKey());
    try {
      // Elements carried by one block, passed to every write as the element count.
      int count = BLOCK_SIZE / propertyId.getElementSize();
      byte[] fullData = getData(propertyId, (String) label.getValue());
      // Capacity in whole blocks, e.g. 20 elements of 1 byte give 2 blocks; integer division drops
      // any partial trailing block.
      int blockCount = propertyId.getElementCount() * propertyId.getElementSize() / BLOCK_SIZE;
      // Stops at capacity or at the end of the data, e.g. 15 bytes with a 3-block capacity sends
      // blocks 0 and 1 only.
      for (int blockNumber = 0; blockNumber < blockCount && blockNumber * BLOCK_SIZE < fullData.length; blockNumber++) {
        sendDataBlock(address, objectIndex, count, propertyId, fullData, blockNumber);
      }
      sendLastEmptyBlock(address, objectIndex, propertyId, count, fullData, blockCount);
    }
    catch (KnxCommunicatorException e) {
      throw new ChannelException("Error while writing label for property id " + propertyId, e,
          ChannelExceptionCode.LABEL_ERROR);
    }
    catch (TopologyException e) {
      throw new ChannelException("error while converting location id into location path", e,
          ChannelExceptionCode.LABEL_ERROR);
    }
  }

  private void checkParams(IndividualAddress address, Channel channel, Map.Entry<String, Object> label)
      throws ChannelException {
    if (address == null || label == null || channel == null) {
      throw new ChannelException("bad parameters", ChannelExceptionCode.LABEL_ERROR);
    }
  }

  private void sendLastEmptyBlock(IndividualAddress address, int objectIndex, PropertyId propertyId, int count,
      byte[] fullData, int blockCount) throws KnxCommunicatorException {
    // A length that is not a multiple of 10 already ends in zero padding from copyOfRange, so only
    // exact fits need a terminator, and only if capacity remains. For example, 20 bytes with a
    // 3-block capacity and 1-byte elements get a zero block at index 21. Empty data (length 0)
    // sends one zero block at index 1, which clears the label.
    if (fullData.length % BLOCK_SIZE == 0 && fullData.length / BLOCK_SIZE < blockCount) {
      //data filled whole blocks: send a block of zeros to terminate it
      int startIndex = 1 + fullData.length / propertyId.getElementSize();
      byte[] data = new byte[BLOCK_SIZE];
      Arrays.fill(data, (byte) 0);
      communicator.propertyWrite(address, objectIndex, propertyId.getValue(), count, startIndex, data);
    }
  }

  /**
   * Generic channels take the object index from their function parameter rather than from the
   * channel itself.
   */
  private int getObjectIndex(Channel channel) {
    int objectIndex;
    if (channel.isGenericChannel()) {
      objectIndex = ((GenericChannel) channel).getFunctionParameter().getObjectIndex();
    }
    else {
      objectIndex = channel.getObjectIndex();
    }
    return objectIndex;
  }

  /**
   * A null label becomes an empty array, and sendLastEmptyBlock then clears the property. An empty
   * location string becomes a single zero byte, which is padded to a full zero block. A
   * non-numeric location id makes Long.valueOf throw NumberFormatException, which is not caught by
   * the callers. getBytes uses the platform default charset.
   */
  private byte[] getData(PropertyId propertyId, String labelValue) throws TopologyException {
    byte[] fullData = null;
    if (labelValue != null) {
      switch (propertyId) {
        case LOCATION:
        case PRODUCT_LOCATION:
          if (labelValue.length() != 0) {
            Long locationId = Long.valueOf(labelValue);
            List<Location> locationPath = locationsService.getLocationPath(locationId);
            String location = buildPath(locationPath, LOCATION_SEPARATOR);
            fullData = location.getBytes();
          }
          else {
            //reset
            fullData = new byte[] { 0 };
          }
          break;
        default:
          fullData = labelValue.getBytes();
      }
    }
    else {
      fullData = new byte[] {};
    }
    return fullData;
  }

  /**
   * Joins names in list order, e.g. [Home, Floor1, Kitchen] gives Home, separator, Floor1,
   * separator, Kitchen. A null or empty list gives an empty string.
   */
  private String buildPath(List<Location> locationPath, char separator) {
    StringBuilder locationPathString = new StringBuilder();
    boolean first = true;
    if (locationPath != null) {
      for (Location location : locationPath) {
        if (!first) {
          locationPathString.append(separator);
        }
        else {
          first = false;
        }
        locationPathString.append(location.getName());
      }
    }
    return locationPathString.toString();
  }

  private void sendDataBlock(IndividualAddress address, int objectIndex, int count, PropertyId propertyId,
      byte[] fullData, int blockNumber) throws KnxCommunicatorException {
    // Element indexes are 1-based. For example, block 2 with 1-byte elements starts at element 21,
    // and with 2-byte elements at 11.
    int startIndex = 1 + blockNumber * BLOCK_SIZE / propertyId.getElementSize();
    // Reading past the end of fullData pads with zeros. For example, 15 bytes make block 1 hold
    // bytes 10 to 14 followed by five zeros, and that zero is what ends the read.
    byte[] data = Arrays.copyOfRange(fullData, blockNumber * BLOCK_SIZE, ((blockNumber + 1) * BLOCK_SIZE));
    communicator.propertyWrite(address, objectIndex, propertyId.getValue(), count, startIndex, data);
  }

  /**
   * Same block sequence as writeLabel, but the caller supplies the object index directly and
   * failures are reported as ProductException. A null value clears the property.
   */
  @Override
  public void writeProductLabel(IndividualAddress address, String value, String type, int objectIndex)
      throws ProductException {
    if ((address == null) || (type == null)) {
      throw new ProductException("Bad parameters", ProductExceptionCode.LABEL_ERROR);
    }
    PropertyId propertyId = PropertyId.getEnum(type);

    try {
      int count = BLOCK_SIZE / propertyId.getElementSize();
      int blockCount = propertyId.getElementCount() * propertyId.getElementSize() / BLOCK_SIZE;
      byte[] fullData = getData(propertyId, value);
      for (int blockNumber = 0; blockNumber < blockCount && blockNumber * BLOCK_SIZE < fullData.length; blockNumber++) {
        sendDataBlock(address, objectIndex, count, propertyId, fullData, blockNumber);
      }
      sendLastEmptyBlock(address, objectIndex, propertyId, count, fullData, blockCount);
    }
    catch (KnxCommunicatorException e) {
      throw new ProductException("Error while writing label for property id " + propertyId, e,
          ProductExceptionCode.LABEL_ERROR);
    }
    catch (TopologyException e) {
      throw new ProductException("error while converting location id into location path", e,
          ProductExceptionCode.LABEL_ERROR);
    }
  }

  @Override
  public String readProductLabel(IndividualAddress address, String type, int objectIndex) throws ProductException {
    String readLabel = null;
    PropertyId propertyId = PropertyId.getEnum(type);
    int count = BLOCK_SIZE / propertyId.getElementSize();
    int blockCount = propertyId.getElementCount() * propertyId.getElementSize() / BLOCK_SIZE;
    byte[] dataBlock = null;
    //Byte array in which you save all the bytes which are received blockwise
    byte[] fullDataAsByte = new byte[0];

    try {
      // Keeps reading while the previous block was full. readDataBlock returns fewer than 10 bytes
      // once it meets a zero byte, which ends the label.
      for (int blockNumber = 0; blockNumber < blockCount && (dataBlock == null || dataBlock.length == BLOCK_SIZE); blockNumber++) {
        dataBlock = readDataBlock(address, objectIndex, count, propertyId, blockNumber);
        fullDataAsByte = appendBytes(fullDataAsByte, dataBlock);
      }
    }
    catch (KnxCommunicatorException e) {
      throw new ProductException("Error while reading label for property id " + propertyId, e,
          ProductExceptionCode.LABEL_ERROR);
    }

    try {
      // Decodes with the platform default charset, matching the getBytes call used on write.
      readLabel = convertData(propertyId, new String(fullDataAsByte));
    }
    catch (TopologyException e) {
      throw new ProductException("Error while creating locations from path ", e, ProductExceptionCode.LABEL_ERROR);
    }

    return readLabel;
  }

  /**
   * Mirrors readProductLabel, but takes the object index from the channel and the property id
   * directly, and reports failures as ChannelException.
   */
  @Override
  public String readLabel(IndividualAddress address, Channel channel, PropertyId propertyId) throws ChannelException {
    String readLabel = null;
    int objectIndex = getObjectIndex(channel);
    int count = BLOCK_SIZE / propertyId.getElementSize();
    int blockCount = propertyId.getElementCount() * propertyId.getElementSize() / BLOCK_SIZE;
    byte[] dataBlock = null;
    //Byte array in which you save all the bytes which are received blockwise
    byte[] fullDataAsByte = new byte[0];

    try {
      for (int blockNumber = 0; blockNumber < blockCount && (dataBlock == null || dataBlock.length == BLOCK_SIZE); blockNumber++) {
        dataBlock = readDataBlock(address, objectIndex, count, propertyId, blockNumber);
        fullDataAsByte = appendBytes(fullDataAsByte, dataBlock);

      }
    }
    catch (KnxCommunicatorException e) {
      throw new ChannelException("Error while reading label for property id " + propertyId, e,
          ChannelExceptionCode.LABEL_ERROR);
    }

    try {
      readLabel = convertData(propertyId, new String(fullDataAsByte));
    }
    catch (TopologyException e) {
      throw new ChannelException("Error while creating locations from path ", e, ChannelExceptionCode.LABEL_ERROR);
    }

    return readLabel;
  }

  /**
   * Returns the other array when one side is null, otherwise a new array with dataBlock after
   * fullDataAsByte. Both callers start the accumulator as an empty non-null array.
   */
  private byte[] appendBytes(byte[] fullDataAsByte, byte[] dataBlock) {
    if (fullDataAsByte == null) {
      return dataBlock;
    }
    else if (dataBlock == null) {
      return fullDataAsByte;
    }
    byte[] outputByteArray = new byte[fullDataAsByte.length + dataBlock.length];
    System.arraycopy(fullDataAsByte, 0, outputByteArray, 0, fullDataAsByte.length);
    System.arraycopy(dataBlock, 0, outputByteArray, fullDataAsByte.length, dataBlock.length);
    return outputByteArray;
  }

  /**
   * For location properties, the name path is resolved or created through the locations service
   * and the location id is returned as text. Other properties return the string unchanged, and a
   * null property id gives null.
   */
  private String convertData(PropertyId propertyId, String data) throws TopologyException {
    if (propertyId != null) {
      switch (propertyId) {
        case LOCATION:
        case PRODUCT_LOCATION:
          List<String> locationNamePath = getLocationNamePath(data, LOCATION_SEPARATOR);
          Location location = locationsService.getOrCreateLocation(locationNamePath);
          return String.valueOf(location.getId());

        default:
          return data;
      }
    }
    return null;

  }

  private List<String> getLocationNamePath(String data, char locationSeparator) {
    // split takes a regular expression, and this separator is not a metacharacter. Trailing empty
    // names are dropped, while an empty string yields a single empty name.
    String[] splittedPath = data.split(String.valueOf(locationSeparator));
    return Arrays.asList(splittedPath);
  }

  private byte[] readDataBlock(IndividualAddress address, int objectIndex, int count, PropertyId propertyId,
      int blockNumber) throws KnxCommunicatorException {
    // Uses the same 1-based element index as sendDataBlock, so block n reads back what block n
    // wrote.
    int startIndex = 1 + blockNumber * BLOCK_SIZE / propertyId.getElementSize();
    byte[] rawValue = communicator.propertyRead(address, objectIndex, propertyId.getValue(), count, startIndex);
    byte[] readValue = Arrays.copyOfRange(rawValue, READ_BLOCK_DATA_INDEX, rawValue.length);
    int nullAsciiIndex = indexOfByte(readValue, (byte) 0);
    if (nullAsciiIndex < 0) {
      // With no zero byte, the first 10 payload bytes are taken, padded with zeros if fewer came
      // back.
      return Arrays.copyOfRange(readValue, 0, BLOCK_SIZE);
    }
    // Cutting at the first zero makes the block shorter than BLOCK_SIZE, which stops the read
    // loop.
    return Arrays.copyOfRange(readValue, 0, nullAsciiIndex);
  }

  private int indexOfByte(byte[] byteArray, byte value) {
    int pos = 0;
    for (byte asciiByte : byteArray) {
      if (asciiByte == value) {
        return pos;
      }
      pos++;
    }
    return -1;
  }

  protected void bindCommunicator(KnxCommunicator communicator) {
    this.communicator = communicator;
  }

  /**
   * Clears the reference only if it is the instance being unbound, so a replacement bound earlier
   * is kept.
   */
  protected void unbindCommunicator(KnxCommunicator communicator) {
    if (this.communicator == communicator) {
      this.communicator = null;
    }
  }

  protected void bindLocationsService(LocationsService locationsService) {
    this.locationsService = locationsService;
  }

  /**
   * Same identity check as unbindCommunicator.
   */
  protected void unbindLocationsService(LocationsService service) {
    if (locationsService == service) {
      this.locationsService = null;
    }
  }

}
