/*
 * Throwable subclass that keeps a provider name beside its message; getProvider returns it and
 * toString appends it to the standard Throwable text.
 */
package com.calroza.adsdk.location;

public class ProviderError extends Throwable {
    String provider;

    public ProviderError(String provider, String s) {
        super(s);
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        return super.toString()
                + " | ProviderError{" +
                "provider='" + provider + '\'' +
                '}';
    }
}
