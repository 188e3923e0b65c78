// Stand-in for Bukkit's RegisteredServiceProvider: a service and the object that provides it.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
	private final T provider;

	public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) {
		this.provider = provider;
	}

	public T getProvider() {
		return provider;
	}
}
