/*
 * Marker interface that adds no members of its own to AdejjditInt.
 */
package es.selbezo.pret.c170.api.srv;

import es.selbezo.adht.invo.api.invoca.AdejjditInt;

public interface CalculoRetencionesCICSSrv extends AdejjditInt {

}
