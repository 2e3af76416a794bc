package com.welvera.easy.services.address.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;

import java.util.Arrays;

import org.junit.Test;

/**
 * The pool of group addresses that the links take their addresses from.
 */
public class GroupAddressRepositoryImplTest {

	@Test
	public void linksTakeTheFirstFreeAddressOfTheirMediaRange() throws Exception {
		GroupAddressRepositoryImpl repository = new GroupAddressRepositoryImpl();
		repository.activate();
		// the addresses in use on the products: the gap between them is handed out first
		repository.initialize(Arrays.asList(new GroupAddress(0x0800), new GroupAddress(0x0802)), true);
		assertEquals(0x0801, tp(repository));
		assertEquals(0x0803, tp(repository));
		// a released address is used again before the next one
		repository.releaseGroupAddresses(new GroupAddress(0x0800));
		assertEquals(0x0800, tp(repository));
		assertEquals(0x0804, tp(repository));

		// RF links have their own range, supervision too
		assertEquals(0x4000, repository.generateAddress(MediaType.RF, ProductProfile.FEC, null, null).getAddress());
		GroupAddress supervision = repository.generateSupervisionGroupAddress();
		assertEquals(0xD000, supervision.getAddress());
		assertEquals(TypeGroupAddress.SUPERVISION, supervision.getType());
		assertTrue(repository.isASupervisionGroupAddress(supervision));
		assertFalse(repository.isASupervisionGroupAddress(new GroupAddress(0x0800)));
		// a default link takes its fixed address
		assertEquals(1024 + 5, repository.generateAddress(MediaType.TP, ProductProfile.FEC, 5, null).getAddress());
	}

	@Test
	public void aFullRangeOrAMissingMediaGivesNoAddress() throws Exception {
		GroupAddressRepositoryImpl repository = new GroupAddressRepositoryImpl();
		repository.activate();
		try {
			repository.generateAddress(null, ProductProfile.FEC, null, null);
			fail();
		} catch (AddressingException e) {
			// refused
		}
		for (int i = 0x0800; i <= 0x3FFF; i++) {
			tp(repository);
		}
		try {
			fail(Integer.toHexString(tp(repository)));
		} catch (AddressingException e) {
			// no free address left
		}
	}

	private static int tp(GroupAddressRepositoryImpl repository) throws AddressingException {
		return repository.generateAddress(MediaType.TP, ProductProfile.FEC, null, null).getAddress();
	}
}
