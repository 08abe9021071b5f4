package com.evtator.support.cache.test;

import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.cache.CacheService;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.cache.DefaultCachedTablesProvider;
import com.evtator.support.cache.XmlCacheService;
import com.evtator.support.cache.filter.CachedTablesDomainFilter;
import com.evtator.support.context.Platform;
import com.evtator.support.context.impl.ContextImpl;
import com.evtator.support.model.DataObject;
import com.evtator.support.service.LocalServiceLocator;
import com.evtator.support.service.ServiceLocator;
import com.evtator.support.service.StaticService;
import com.evtator.support.transaction.TransactionContext;
import com.evtator.support.util.MiscUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cached master data of CachedTables.xml, served by the CacheService through the
 * ServiceLocator, as the tables provider, the domain filter and the contexts reach it.
 */
public class CachedTablesTest {

	/** The root context that the host program hands in: services from the ServiceLocator. */
	private static class RootContext extends ContextImpl {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public <S> S getService(Class<S> serviceClass) {
			return (S) ServiceLocator.getStaticService((Class<StaticService>) (Class) serviceClass);
		}

		@Override
		public Locale getLocale() {
			return Locale.ENGLISH;
		}

		@Override
		public int getUserID() {
			return -1;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void noteAccess() {
		}
	}

	private static final ContextImpl USER_141 = new ContextImpl(new RootContext(),
			new TransactionContext(141, "test", "Test User", "editor", "Root", "Root", Locale.GERMAN, false));

	@BeforeClass
	public static void registerCacheService() throws Exception {
		LocalServiceLocator.registerStatic(CacheService.class,
				new XmlCacheService(new File("src/test/resources/com/evtator/support/util/tdd/test/resources/CachedTables.xml")));
	}

	private static List<String> ids(Iterable<DataObject> records) {
		List<String> ids = new ArrayList<String>();
		for (DataObject<?> record : records) {
			ids.add(record.xml().getAttr("id"));
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void lookupsAndLocalizedCopies() {
		CacheService cacheService = ServiceLocator.getStaticService(CacheService.class);
		CacheService.CachedTable domains = cacheService.getCachedTable("domain", Locale.GERMAN);
		Assert.assertEquals("Vertrieb", domains.getEntry("id", "Root.Sales").xml().getAttr("name"));
		Assert.assertEquals("Sales", cacheService.getCachedTable("domain", Locale.ENGLISH).getEntry("id", "Root.Sales").xml().getAttr("name"));
		// a localized lookup reads the locale's values, single and composite
		Assert.assertNotNull(domains.getEntry("name", "Vertrieb"));
		Assert.assertNull(domains.getEntry("name", "Sales"));
		Assert.assertNotNull(domains.getEntry(new String[] { "id", "name" }, new Object[] { "Root.Sales", "Vertrieb" }));
		Assert.assertEquals(1, cacheService.getCachedTable("party_role", Locale.ENGLISH).getEntries("party_id", 141).length);
		Assert.assertEquals("Test User", cacheService.getEntry(Party.newPk(141)).getName());
		Assert.assertNull(cacheService.getEntry(Party.newPk(999)));
		// party role -> role permission -> permission set -> permission key
		Set<String> keys = Collections.singleton("asset_checkout_readonly");
		Assert.assertTrue(MiscUtilities.checkPermissionKeys(141, Locale.ENGLISH, keys, "editor"));
		Assert.assertFalse(MiscUtilities.checkPermissionKeys(141, Locale.ENGLISH, keys, "admin"));
	}

	@Test
	public void providerUsesPlatformLocale() throws Exception {
		final CachedTablesInterface provider = new DefaultCachedTablesProvider();
		String name = Platform.execute(USER_141, () -> provider.getRecord(Domain1.newPk("Root.Sales")).getName());
		Assert.assertEquals("Vertrieb", name);
		Assert.assertEquals(5001, USER_141.getUserAssetID());
	}

	@Test
	public void domainFilterKeepsParentDomainsAndSpecialTables() throws Exception {
		final CachedTablesInterface provider = new DefaultCachedTablesProvider();
		Platform.execute(USER_141, () -> {
			Iterable<DataObject> domains = provider.getRecords("domain");
			Assert.assertEquals("[Root, Root.Sales]", ids(new CachedTablesDomainFilter("domain", provider, 141,
					new DomainAccess("Root.Sales", "Root")).filter(domains)).toString());
			Assert.assertEquals("[Root]", ids(new CachedTablesDomainFilter("domain", provider, 141,
					new DomainAccess("Root", "Root")).filter(domains)).toString());
			// the user by its role in Root, the group by its main domains
			Assert.assertEquals("[141, 150]", ids(new CachedTablesDomainFilter("party", provider, 141,
					new DomainAccess("Root.Sales", "Root")).filter(provider.getRecords("party"))).toString());
			Assert.assertEquals("[]", ids(new CachedTablesDomainFilter("party", provider, 141,
					new DomainAccess("Other", "Root")).filter(provider.getRecords("party"))).toString());
			return null;
		});
	}
}
