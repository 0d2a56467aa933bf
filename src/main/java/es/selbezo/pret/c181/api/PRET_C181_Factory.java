/*
 * Static accessors that fetch each service of this module from the Service helper by interface
 * class, the same classes Activator registers, so callers pass no BundleContext.
 */
package es.selbezo.pret.c181.api;

import es.selbezo.adht.jdit.api.infra.Service;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c181.api.srv.ValidarLeerFicheroSrv;

public class PRET_C181_Factory {

  /**
   * Private, so other classes cannot create instances.
   */
  private PRET_C181_Factory() {

  }

  public static CalculoRetencionesSrv getCalculoRetencionesSrv() {
    return Service.<CalculoRetencionesSrv>get(CalculoRetencionesSrv.class);
  }

  public static CalculoRetencionesXMLSrv getCalculoRetencionesXMLSrv() {
    return Service.<CalculoRetencionesXMLSrv>get(CalculoRetencionesXMLSrv.class);
  }

  /**
   * The method name drops "Leer", but it returns ValidarLeerFicheroSrv.
   */
  public static ValidarLeerFicheroSrv getValidarFicheroSrv() {
    return Service.<ValidarLeerFicheroSrv>get(ValidarLeerFicheroSrv.class);
  }

  public static CalculoRetencionesCICSSrv getCalculoRetencionesCICSSrv() {
    return Service.<CalculoRetencionesCICSSrv>get(CalculoRetencionesCICSSrv.class);
  }

}
