package tv.ouya.console.api;

/** Test code's switch of the stand-in store to paid (the store answers unpaid otherwise). */
public final class PaidStore {
    public static void set(boolean paid) {
        OuyaFacade.paid = paid;
    }
}
