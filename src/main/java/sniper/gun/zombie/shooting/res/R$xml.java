/*
 * Holds the identifier of one XML resource; the class cannot be instantiated.
 */
package sniper.gun.zombie.shooting.res;

public final class R$xml {
    public static final int network_security_config = 2132082690;

    private R$xml() {
    }
}
