/*
 * Static lookups of the two retention services through Service.get; the private constructor blocks
 * instantiation.
 */
package es.selbezo.pret.c180.api;

import es.selbezo.adht.jdit.api.infra.Service;
import es.selbezo.pret.c180.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c180.api.srv.CalculoRetencionesSrv;

public class PRET_C180_Factory {

  private PRET_C180_Factory() {

  }

  /**
   * CalculoRetencionesCICSSrvImpl calls this on every request to build, validate and calculate the
   * perceptor bean.
   */
  public static CalculoRetencionesSrv getCalculoRetencionesSrv() {
    return Service.<CalculoRetencionesSrv>get(CalculoRetencionesSrv.class);
  }

  public static CalculoRetencionesCICSSrv getCalculoRetencionesCICSSrv() {
    return Service.<CalculoRetencionesCICSSrv>get(CalculoRetencionesCICSSrv.class);
  }

}
