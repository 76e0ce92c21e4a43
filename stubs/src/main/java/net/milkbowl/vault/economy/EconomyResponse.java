// Stand-in for Vault's economy API (EconomyResponse), written for this project's tests and console.
package net.milkbowl.vault.economy;

/**
 * The outcome of an economy operation: the amount moved, the balance afterwards, the result type
 * and, on failure, a reason.
 */
public class EconomyResponse {

    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
