package com.welvera.easy.address;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The order of group addresses: the relearning validation collects the addresses in conflict in a
 * TreeSet and reports them in that order.
 */
public class GroupAddressTest {

	@Test
	public void addressesSortByTheirSixteenBitsAndRepeatsCollapse() {
		Set<GroupAddress> conflicts = new TreeSet<GroupAddress>();
		// 26/0/0 is 0xD000: above 0x7FFF, so a signed comparison would put it first
		conflicts.addAll(Arrays.asList(new GroupAddress("26/0/0"), new GroupAddress("1/0/1"),
				new GroupAddress(0x0801, TypeGroupAddress.AUTO_LINK), new GroupAddress("1/0/0")));
		assertEquals("[1/0/0, 1/0/1, 26/0/0]", conflicts.toString());
	}

	/**
	 * The text forms of an address (3 levels 5/3/8 bits, 2 levels 5/11 bits, a decimal number)
	 * and its 2 bytes, as the links write them to the products.
	 */
	@Test
	public void textAndBytesGiveTheSixteenBits() {
		assertEquals(0x0A03, new GroupAddress("1/2/3").getAddress());
		assertEquals((1 << 11) | 1027, new GroupAddress("1/1027").getAddress());
		assertEquals(0x0A03, new GroupAddress("2563").getAddress());
		assertEquals("31/7/255", new GroupAddress("31/7/255").toString());
		assertEquals("1/4/3", new GroupAddress("1/1027").toString());
		// two bytes read signed, most significant first
		assertEquals(0xD001, new GroupAddress(new byte[] { (byte) 0xD0, 0x01 }).getAddress());
		assertEquals(0xFFFF, new GroupAddress((short) -1).getAddress());
		assertArrayEquals(new byte[] { (byte) 0xD0, 0x01 }, new GroupAddress("26/0/1").getBytes());
		for (String wrong : new String[] { "32/0/0", "1/8/0", "1/0/256", "1/2048", "65536", "-1", "1/2/3/4", "a/b/c", "" }) {
			try {
				new GroupAddress(wrong);
				fail(wrong);
			} catch (NumberFormatException e) {
				// refused
			}
		}
	}
}
