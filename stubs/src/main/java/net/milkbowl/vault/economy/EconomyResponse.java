// Stand-in for Vault's EconomyResponse: the type a withdrawal or deposit returns; no release reads it.
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
