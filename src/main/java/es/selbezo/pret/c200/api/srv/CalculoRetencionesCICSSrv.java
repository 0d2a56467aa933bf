package es.selbezo.pret.c200.api.srv;

import es.selbezo.adht.invo.api.invoca.AdejjditInt;

/**
 * <b>Descripción:</b>Interfaz del servicio de c&aacute;lculo de retenciones
 * invocable a trav&eacute;s de AdejjditInt.
 */

public interface CalculoRetencionesCICSSrv extends AdejjditInt {

}
