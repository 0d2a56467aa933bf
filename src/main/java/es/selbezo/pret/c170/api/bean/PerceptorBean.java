/*
 * Defines a data holder for one perceptor whose values are read and written by string key,
 * optionally with an extra int, through getValor and setValor, with the P_ constants as keys. It
 * also exposes lists of descendant and ascendant beans, built through its create methods, and a
 * list of validation errors reached through addError, resetErrores and getErrores. It publishes
 * shared constants as well: years, integer codes, rate limits and BigDecimal amounts, most of them
 * with scale 2.
 */
package es.selbezo.pret.c170.api.bean;

import es.selbezo.pret.c170.imp.bean.ErrorValidacionBeanImpl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Información del perceptor
 * 
 */
public interface PerceptorBean extends Serializable {

	public static final int AÑOEJ=2017;
	public static final int AÑO_DESC_MENOR_TRES3=2014;
	public static final int AÑO_DESC_MENOR_DIECIOCHO=1999;
	/**
	 * Integer.toString derives this from AÑOEJ, so the two stay in step: 2017 gives "2017".
	 */
	public static final String AÑOEJ_CAD=Integer.toString(AÑOEJ);
	/**
	 * Holds exactly 36 characters: the 26 unaccented uppercase letters and the 10 digits.
	 * Lowercase letters, Ñ and spaces are absent.
	 */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * UNO and UNMEDIO have scale 2. BigDecimal.equals also compares scale, so new BigDecimal("1")
	 * is not equal to UNO, although compareTo returns 0.
	 */
	public static final BigDecimal UNO = new BigDecimal("1.00");
	public static final BigDecimal UNMEDIO = new BigDecimal("0.50");
	public static final int AÑOMIN=1905;
	public static final int MAX_CAUSAS=11;
	/**
	 * The three codes 0, 1 and 2 line up by name with the three texts TXTSINDISCAPACIDAD, TXT3365
	 * and TXT65.
	 */
	public static final int SINDISCAPACIDAD=0;
	public static final int ENTRE33Y65=1;
	public static final int MAS65=2;
	public static final int SITUACION1=1;
	public static final int SITUACION2=2;
	public static final int SITUACION3=3;
	/**
	 * These code groups reuse the same small integers: ACTIVO, GENERAL and SITUACION1 are all 1. A
	 * stored code only makes sense alongside the key it was read from.
	 */
	public static final int ACTIVO=1;
	public static final int PENSIONISTA=2;
	public static final int DESEMPLEADO=3;
	public static final int OTRASSITUACIONES=4;
	public static final int GENERAL=1;
	public static final int INFERIORALAÑO=2;
	public static final int RELACIONESPECIAL=3;
	public static final int MANUALES=4;
	public static final String TXTSINDISCAPACIDAD="Sin discapacidad";
	public static final String TXT3365="Desde el 33% al 64%";
	public static final String TXT65="El 65% o más";
	/**
	 * Four consecutive codes, 0 to 3.
	 */
	public static final int INIC_PRO_CA=0;
	public static final int CONT_PRO_CA=1;
	public static final int FIN_PRO_CA=2;
	public static final int PRO_ERROES_CA=3;
	/**
	 * This is the standard W3C XML Schema namespace URI, the same value as
	 * XMLConstants.W3C_XML_SCHEMA_NS_URI.
	 */
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	// Límites de los tipos de retención
	public static final BigDecimal TIPO_MAXIMO_N2017 = new BigDecimal("45.00");
	/**
	 * Refers to the same BigDecimal as TIPO_MAXIMO_N2017 (45.00), so editing that line changes
	 * both limits. TIPO_MAXIMO_CEUTA_N2016 likewise follows TIPO_MAXIMO_CEUTA_N2017 (23.00).
	 */
	public static final BigDecimal TIPO_MAXIMO_N2016 = TIPO_MAXIMO_N2017;
	public static final BigDecimal TIPO_MINIMO_PEONADAS = new BigDecimal("2.00");
	/**
	 * Refers to UNO, so this minimum is 1.00.
	 */
	public static final BigDecimal TIPO_MINIMO_PEONADAS_CEUTA = UNO;
	public static final BigDecimal TIPO_MINIMO_REL_ESPECIALES = new BigDecimal("15.00");
	public static final BigDecimal TIPO_MAXIMO_CEUTA_N2017 = new BigDecimal("23.00");;
	public static final BigDecimal TIPO_MAXIMO_CEUTA_N2016 = TIPO_MAXIMO_CEUTA_N2017;
	public static final BigDecimal TIPO_MINIMO_RELACIONESPECIAL_CEUTA = new BigDecimal("8.00");
	public static final BigDecimal MARGEN_ERROR_TIPO = new BigDecimal("0.01");
	/**
	 * The double constructor keeps the exact binary expansion of 33007.20. The product is
	 * therefore about 660.144, but with a long tail of digits and a large scale, not exactly
	 * 660.1440.
	 */
	public static final BigDecimal PORCENTAJE2 = new BigDecimal("0.02").multiply(new BigDecimal(33007.20));

	/**
	 * These strings serve as the sParametro keys of getValor and setValor. They are
	 * case-sensitive, and the value need not match the constant's name: P_ANIOPER holds "ANOPER".
	 */
	public static final String P_NIFRET="NIFRET";
	public static final String P_APERET="APERET";
	public static final String P_NIFPER="NIFPER";
	public static final String P_APEPER="APEPER";
	public static final String P_ANIOPER="ANOPER";
	public static final String P_SITUFAM="SITUFAM";
	public static final String P_NIFCON="NIFCON";
	public static final String P_DISCAPER="DISCAPER";
	public static final String P_MOVILPER="MOVILPER";
	public static final String P_RESICEME="RESICEME";
	public static final String P_SITUPER="SITUPER";
	public static final String P_CONTRATO="CONTRATO";
	public static final String P_MOVIL="MOVIL";
	public static final String P_RETRIB="RETRIB";
	public static final String P_IRREGULAR1="IRREGULAR1";
	public static final String P_IRREGULAR2="IRREGULAR2";
	public static final String P_COTIZACIONES="COTIZACIONES";
	public static final String P_CONYUGE="CONYUGE";
	public static final String P_ANUALIDADES="ANUALIDADES";
	public static final String P_RENCEME="RENCEME";
	public static final String P_PRESVIV="PRESVIV";
	public static final String P_CAUSA="CAUSA";
	public static final String P_PERCIBIDO="PERCIBIDO";
	public static final String P_RETENIDO="RETENIDO";
	public static final String P_RETRIBA="RETRIBA";
	public static final String P_IMPORTEA="IMPORTEA";
	public static final String P_RENCEMEA="RENCEMEA";
	public static final String P_BASEA="BASEA";
	public static final String P_MINPERFAA="MINPERFAA";
	public static final String P_TIPOA="TIPOA";
	public static final String P_MINORADO="MINORADO";
	public static final String P_MINOPAGOA="MINOPAGOA";
	public static final String P_REGULARIZACION="REGULARIZACION";
	/**
	 * Unlike the other keys, these two are lowercase.
	 */
	public static final String P_DESCENDIENTES="descendientes";
	public static final String P_ASCENDIENTES="ascendientes";
	public static final String P_NUMDES="NUMDES";
	public static final String P_NUMDES3="NUMDES3";
	public static final String P_NUMDES325="NUMDES325";
	public static final String P_NUMDESMAS3="NUMDESMAS3";
	public static final String P_NUMDESMAS3EN="NUMDESMAS3EN";
	public static final String P_NUMDES325EN="NUMDES325EN";
	public static final String P_NUMDES3EN="NUMDES3EN";
	public static final String P_NUMDES3365="NUMDES3365";
	public static final String P_NUMDES3365EN="NUMDES3365EN";
	public static final String P_NUMDESMOV="NUMDESMOV";
	public static final String P_NUMDESMOVEN="NUMDESMOVEN";
	public static final String P_NUMDES65="NUMDES65";
	public static final String P_NUMDES65EN="NUMDES65EN";
	public static final String P_COMHIJO1="COMHIJO1";
	public static final String P_COMHIJO2="COMHIJO2";
	public static final String P_COMHIJO3="COMHIJO3";
	public static final String P_NUMAS="NUMAS";
	public static final String P_NUMAS65A="NUMAS65A";
	public static final String P_NUMAS65AEN="NUMAS65AEN";
	public static final String P_NUMAS75A="NUMAS75A";
	public static final String P_NUMAS75AEN="NUMAS75AEN";
	public static final String P_NUMAS3365="NUMAS3365";
	public static final String P_NUMAS3365EN="NUMAS3365EN";
	public static final String P_NUMAS65="NUMAS65";
	public static final String P_NUMAS65EN="NUMAS65EN";
	public static final String P_NUMASMOV="NUMASMOV";
	public static final String P_NUMASMOVEN="NUMASMOVEN";
	public static final String P_IMPORTE="IMPORTE";
	public static final String P_TIPO="TIPO";
	public static final String P_GASTOSGEN="GASTOSGEN";
	public static final String P_INCREGASMOVIL="INCREGASMOVIL";
	public static final String P_INCREGASDISTRA="INCREGASDISTRA";
	public static final String P_OTROSGASTOS="OTROSGASTOS";
	public static final String P_GASTOS="GASTOS";
	public static final String P_RNT="RNT";
	public static final String P_RED20="RED20";
	public static final String P_RNTREDU="RNTREDU";
	public static final String P_PENSION="PENSION";
	public static final String P_HIJOS="HIJOS";
	public static final String P_DESEM="DESEM";
	public static final String P_MINPERFA="MINPERFA";
	public static final String P_MINCON="MINCON";
	public static final String P_MINDES="MINDES";
	public static final String P_MINAS="MINAS";
	public static final String P_MINDIS="MINDIS";
	public static final String P_MINPER="MINPER";
	public static final String P_PER65="PER65";
	public static final String P_PER75="PER75";
	public static final String P_MINDESG="MINDESG";
	public static final String P_MINDES3="MINDES3";
	public static final String P_AS65="AS65";
	public static final String P_AS75="AS75";
	public static final String P_MDISDEAS="MDISDEAS";
	public static final String P_DISPER="DISPER";
	public static final String P_ASISPER="ASISPER";
	public static final String P_DISDES="DISDES";
	public static final String P_ASISDES="ASISDES";
	public static final String P_DISAS="DISAS";
	public static final String P_ASISAS="ASISAS";
	public static final String P_REDU="REDU";
	public static final String P_BASE="BASE";
	public static final String P_EXENTOS="EXENTOS";
	public static final String P_CUOTA="CUOTA";
	public static final String P_CUOTA1="CUOTA1";
	public static final String P_CUOTA2="CUOTA2";
	public static final String P_CEUMELI="CEUMELI";
	public static final String P_CUOTACM="CUOTACM";
	  
	public static final String P_MINOPAGO="MINOPAGO";
	public static final String P_DIFERENCIAPOSITIVA="DIFERENCIAPOSITIVA";
	public static final String P_IMPORTEREG="IMPORTEREG";
	public static final String P_TIPOREG="TIPOREG";
	public static final String P_MINDISC="MINDISC";
	  
	/**
	 * Scale 2, so compare amounts against CERO with compareTo; equals would reject a value such as
	 * new BigDecimal("0").
	 */
	public static final BigDecimal CERO= new BigDecimal("0.00");
   
   /**
    * Returns Object, so callers must cast to the type that was stored under that key.
    */
   Object getValor(String sParametro);
   
   BigDecimal getValorAsBigDecimal(String sParametro);
   
   void setValor(String sParametro, Object valor);
   
   /**
    * These overloads take an extra int, nNumero, so more than one value can be kept under the same
    * key.
    */
   Object getValor(String sParametro, int nNumero);
   
   void setValor(String sParametro, Object valor, int nNumero);
   
   /**
    * Both create methods take discapacidad first and movilidadReducida last. anioNacimiento is
    * third here but fourth in the descendant version, and several arguments share the Integer
    * type, so swapped arguments still compile.
    */
   AscendienteBean createAscendienteBean(Integer discapacidad, Integer convivencia, Integer anioNacimiento,boolean movilidadReducida); 
   
   DescendienteBean createDescendienteBean(Integer discapacidad, Integer anchoAdopcion, boolean porEntero, Integer anioNacimiento,boolean movilidadReducida); 

   AscendienteBean createAscendienteBean(); 
   
   DescendienteBean createDescendienteBean();
   
   void borraDatos();
   
   List<DescendienteBean> getDescendientes();
   
   List<AscendienteBean> getAscendientes();
   
	void resetErrores();

	/**
	 * Takes the concrete ErrorValidacionBeanImpl from the imp package, so this API interface
	 * depends on that implementation class.
	 */
	void addError(ErrorValidacionBeanImpl error);

	/**
	 * @return the correcto
	 */
	boolean isCorrecto();

	/**
	 * The wildcard element type lets callers read errors as ErrorValidacionBean. No non-null
	 * element can be added through the returned list; errors are added through addError.
	 */
	List<? extends ErrorValidacionBean> getErrores();
}
