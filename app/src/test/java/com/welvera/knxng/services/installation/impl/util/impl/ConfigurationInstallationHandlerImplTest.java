/*
 * Stores installations through a handler over a real configuration tree kept in a temporary
 * folder. The tree is restarted between steps so that every check reads what went to the files,
 * not what a running tree holds. The steps are: add a current installation with a customer,
 * address and twelve journal entries, plus a second installation; restart and read all, the
 * current one and one by id; clear the current flag and update the modification date; restart;
 * delete the second installation; restart.
 */
package com.welvera.knxng.services.installation.impl.util.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Customer;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.JournalEntry;
import com.welvera.osgi.fw.persistence.service.impl.ConfigTreePersistenceServiceImpl;
import com.welvera.osgi.fw.persistence.service.impl.ConfigTreePersistenceServiceImplTest;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdminImpl;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installations kept in the configuration tree are read back after a restart, whole, and the
 * current one is found again.
 */
public class ConfigurationInstallationHandlerImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The tree started last, kept so that restart and the method run after each test can stop it;
	 * one tree at a time runs on the folder.
	 */
	private ConfigTreeAdminImpl tree;

	@After
	public void stop() {
		// Stops the tree left running by the last restart, so its files are written and released
		// before the folder rule deletes them.
		tree.stop();
	}

	@Test
	public void installationsAndTheCurrentOneAreReadBackAfterARestart() throws Exception {
		ConfigurationInstallationHandlerImpl handler = restart();
		Installation home = new Installation();
		home.setName("Home");
		home.setCurrent(true);
		DateTime created = new DateTime(2020, 1, 2, 3, 4, 5, 6, DateTimeZone.UTC);
		home.setCreationDate(created);
		home.setPasswordEnabled(Boolean.TRUE);
		Customer customer = new Customer();
		customer.setName("Dupont");
		Address address = new Address();
		address.setCity("Metz");
		customer.setAddress(address);
		home.setCustomer(customer);
		List<JournalEntry> journal = new ArrayList<JournalEntry>();
		// Twelve entries go past ten. If the entries' indices were sorted as text, entry 10 and
		// entry 11 would come right after entry 1, before entry 2, and the loop at the end would
		// fail.
		for (int i = 0; i < 12; i++) {
			JournalEntry entry = new JournalEntry();
			entry.setComments("memo " + i);
			entry.setDate(created.plusDays(i));
			journal.add(entry);
		}
		home.setJournal(journal);
		handler.add(home);
		Installation office = new Installation();
		office.setName("Office");
		handler.add(office);

		handler = restart();
		Map<Long, Installation> all = handler.getAll();
		assertEquals(2, all.size());
		Installation read = handler.getCurrent();
		// home had no id when it was created, so this comparison shows that add sets the id on the
		// object passed in.
		assertEquals(home.getId(), read.getId());
		assertEquals("Home", read.getName());
		// isEqual compares instants rather than zones, since the date read back may carry another
		// zone. The 6 ms in created also checks that milliseconds are kept.
		assertTrue(created.isEqual(read.getCreationDate()));
		assertEquals(Boolean.TRUE, read.getPasswordEnabled());
		assertEquals("Metz", read.getCustomer().getAddress().getCity());
		// the memos keep their order past ten
		assertEquals(12, read.getJournal().size());
		for (int i = 0; i < 12; i++) {
			assertEquals("memo " + i, read.getJournal().get(i).getComments());
			assertTrue(created.plusDays(i).isEqual(read.getJournal().get(i).getDate()));
		}
		// findById takes the id as text, so the Long id is turned into a String.
		assertEquals("Office", handler.findById(String.valueOf(office.getId())).getName());

		// closing the current one leaves none current, also after a restart
		read.setCurrent(false);
		handler.update(read);
		// The assertion after the restart compares read's own modification date with the stored
		// one, so updateModificationDate must set the date on the object it is given.
		handler.updateModificationDate(read);
		handler = restart();
		assertNull(handler.getCurrent());
		// Comparing milliseconds leaves out any difference of zone between the two dates.
		assertEquals(read.getModificationDate().getMillis(),
				handler.findById(String.valueOf(home.getId())).getModificationDate().getMillis());

		handler.delete(office);
		handler = restart();
		assertNull(handler.findById(String.valueOf(office.getId())));
		assertEquals(1, handler.getAll().size());
	}

	/** Writes what the running tree holds to its files and starts a new tree and handler on them. */
	private ConfigurationInstallationHandlerImpl restart() {
		// On the first call there is no tree to stop yet.
		if (tree != null) {
			tree.stop();
		}
		// A new tree opens on the same folder, so it starts from the files the stopped tree left
		// behind.
		final ConfigTreeAdminImpl started = new ConfigTreeAdminImpl(folder.getRoot(),
				new Log(ConfigTreePersistenceServiceImplTest.context(folder.getRoot())));
		started.start();
		tree = started;
		ConfigurationInstallationHandlerImpl handler = new ConfigurationInstallationHandlerImpl();
		// The anonymous subclass binds the started tree in its instance initializer, so the
		// persistence service already has its tree when the handler receives it; started is final
		// to be usable there.
		handler.bindConfigTreePersistenceService(new ConfigTreePersistenceServiceImpl() {
			{
				bindConfigTreeAdmin(started);
			}
		});
		return handler;
	}
}
