package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Emv Configuration Providers
 */
public class EmvConfigurationProviders {
	private static final Logger log = Logger.getLogger(EmvConfigurationProviders.class);

	/**
	 * Keyed by getName(). A later provider with the same name replaces the earlier one. Hashtable
	 * rejects a null name or provider with NullPointerException.
	 */
	private static Dictionary<String, IEmvConfigurationProvider> providerDictionary;

	static {
		providerDictionary = new Hashtable<String, IEmvConfigurationProvider>();

		// Runs once at class initialisation. The catch wraps the whole loop, so a failure only
		// logs and stops adding the remaining providers.
		LoadEmvConfiguration loadEmvConfiguration = new LoadEmvConfiguration();

		try {
			for(DinamixEmvConfiguration dinamixEmvConfigurations: loadEmvConfiguration.dinamixEmvConfigurationsList)
				addProvider(dinamixEmvConfigurations);
		} catch (IllegalAccessException | InstantiationException e) {

			log.error(e);
		}
	}

	/**
	 * Add a provider
	 * 
	 * @param providerClass
	 *            The class of the provider
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static <T extends IEmvConfigurationProvider> void addProvider(Class<T> providerClass)
			throws IllegalAccessException, InstantiationException {
		// newInstance needs an accessible no-argument constructor.
		IEmvConfigurationProvider provider = providerClass.newInstance();
		String name = provider.getName();
		providerDictionary.put(name, provider);
	}

	/**
	 * Add a provider
	 *
	 * @param configurationProvider
	 *            The configuration provider
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static <T extends IEmvConfigurationProvider> void addProvider(IEmvConfigurationProvider configurationProvider)
			throws IllegalAccessException, InstantiationException {
		IEmvConfigurationProvider provider = configurationProvider;
		String name = provider.getName();
		providerDictionary.put(name, provider);
	}

	/**
	 * Gets a provider
	 * 
	 * @param name
	 *            The name of the provider
	 * @return The provider
	 */
	public static IEmvConfigurationProvider getProvider(String name) {
		// Returns null for an unknown name. A null name throws NullPointerException.
		return providerDictionary.get(name);
	}

	/**
	 * Gets all providers
	 * 
	 * @return A list of providers
	 */
	public static List<IEmvConfigurationProvider> getProviders() {
		// Returns a new list, so changes to it do not touch the registry. Order follows Hashtable
		// enumeration, not insertion.
		ArrayList<IEmvConfigurationProvider> values = new ArrayList<IEmvConfigurationProvider>();

		Enumeration<IEmvConfigurationProvider> elements = providerDictionary.elements();
		while (elements.hasMoreElements()) {
			IEmvConfigurationProvider provider = elements.nextElement();
			values.add(provider);
		}
		return values;
	}
}
