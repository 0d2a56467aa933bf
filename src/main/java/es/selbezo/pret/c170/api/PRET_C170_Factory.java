package es.selbezo.pret.c170.api;

import es.selbezo.adht.jdit.api.infra.Service;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c170.api.srv.ValidarLeerFicheroSrv;

/**
 * Factoría para obtener instancias de los servicios
 * 
 */
public class PRET_C170_Factory {

    /**
     * Devuelve una instancia singleton del servicio de cálculo
     *
     * @return CalculoRetencionesSrv
     */
    public static CalculoRetencionesSrv getCalculoRetencionesSrv() {
        // Returns the registered instance itself; every caller shares one object, unlike the XML
        // and file-validation getters.
        CalculoRetencionesSrv calculoRetencionesSrv = (CalculoRetencionesSrv) Service.get(CalculoRetencionesSrv.class);
        return calculoRetencionesSrv;
    }

    /**
     * @return CalculoRetencionesXMLSrv
     */
    public static CalculoRetencionesXMLSrv getCalculoRetencionesXMLSrv() {
        CalculoRetencionesXMLSrv calculoRetencionesXMLSrv = (CalculoRetencionesXMLSrv) Service.get(CalculoRetencionesXMLSrv.class);
        try{
        	// Builds a separate object through the registered implementation's no-argument
        	// constructor, so callers do not share its state. Any failure, including a null
        	// lookup, falls back to the registered value.
        	calculoRetencionesXMLSrv = (CalculoRetencionesXMLSrv) calculoRetencionesXMLSrv.getClass().newInstance();
        }catch (Exception e) {
        	// si no se puede crear una nueva instancia se devuelve la registrada
    	}
        return calculoRetencionesXMLSrv;
    }

    /**
     * @return ValidarLeerFicheroSrv
     */
    public static ValidarLeerFicheroSrv getValidarFicheroSrv() {
        ValidarLeerFicheroSrv validarLeerFicheroSrv = (ValidarLeerFicheroSrv) Service.get(ValidarLeerFicheroSrv.class);
        try{
            // Same per-call instance and fallback as the XML getter.
            validarLeerFicheroSrv = (ValidarLeerFicheroSrv) validarLeerFicheroSrv.getClass().newInstance();
        }catch (Exception e) {
        	// si no se puede crear una nueva instancia se devuelve la registrada
    	}
        return validarLeerFicheroSrv;
    }

    /**
     * Devuelve una instancia singleton del servicio de cálculo
     *
     * @return CalculoRetencionesCICSSrv
     */
    public static CalculoRetencionesCICSSrv getCalculoRetencionesCICSSrv() {
        CalculoRetencionesCICSSrv calculoRetencionesCICSSrv = (CalculoRetencionesCICSSrv) Service.get(CalculoRetencionesCICSSrv.class);
        return calculoRetencionesCICSSrv;
    }

}
