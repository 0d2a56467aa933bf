/*
 * Holds only static constants for the rest of the program: reference years per exercise, numeric
 * codes for enumerated choices, their printed texts, BigDecimal rate limits and string keys for
 * named elements. The int fields and the String fields set from literals are compile-time
 * constants, so Java copies their values into the classes that use them, and those classes must be
 * recompiled to see a changed value. The four year strings, the BigDecimal values and the
 * PORCENTAJE2 product are instead built once when this class is initialized and are read from it
 * at run time.
 */
package es.selbezo.pret.c200.api.bean;

import java.math.BigDecimal;

/**
 * 
 * Clase de constantes para traducir los tipos enumerados
 *
 */
public class PerceptorBeanTipos {
	public static final String NOMBREDEFECTO = "ESPAÑOL ESPAÑOL JUAN";
	/**
	 * Each year group keeps the same gaps from its ANIOEJ value: 3 years for ANIODESCMENORTRES3
	 * and 18 for ANIODESCMENORDIECIOCHO. For example, 2020 - 3 = 2017 and 2020 - 18 = 2002, and
	 * for 2023 the values are 2020 and 2005.
	 */
	public static final int ANIOEJ = 2020;
	public static final int ANIODESCMENORTRES3 = 2017;
	public static final int ANIODESCMENORDIECIOCHO = 2002;
	/**
	 * Integer.toString gives "2020", but as a method call it is not a compile-time constant, so it
	 * is not copied into callers the way ANIOEJ is.
	 */
	public static final String ANIOEJ_CAD = Integer.toString(ANIOEJ);

	public static final int ANIOEJ_21 = 2021;
	public static final int ANIODESCMENORTRES3_21 = 2018; // al 01/01 o en el ejercicio, los que nacieron en ese año, con un mes
															// o menos son 3 cuando cierra el año
	public static final int ANIODESCMENORDIECIOCHO_21 = 2003;// al 01/01 o en el ejercicio, los que nacieron en ese año, con
																// 2 meses o menos son 18 cuando cierra el año
	public static final String ANIOEJ_CAD_21 = Integer.toString(ANIOEJ_21);

	public static final int ANIOEJ_22 = 2022;
	public static final int ANIODESCMENORTRES3_22 = 2019; // al 01/01 o en el ejercicio, los que nacieron en ese año, con un mes
															// o menos son 3 cuando cierra el año
	public static final int ANIODESCMENORDIECIOCHO_22 = 2004;// al 01/01 o en el ejercicio, los que nacieron en ese año, con
																// 2 meses o menos son 18 cuando cierra el año
	public static final String ANIOEJ_CAD_22 = Integer.toString(ANIOEJ_22);
	
	public static final int ANIOEJ_23 = 2023;
	public static final int ANIODESCMENORTRES3_23 = 2020; // al 01/01 o en el ejercicio, los que nacieron en ese año, con un mes
															// o menos son 3 cuando cierra el año
	public static final int ANIODESCMENORDIECIOCHO_23 = 2005;// al 01/01 o en el ejercicio, los que nacieron en ese año, con
																// 2 meses o menos son 18 cuando cierra el año
	public static final String ANIOEJ_CAD_23 = Integer.toString(ANIOEJ_23);
	
	/**
	 * Holds 36 allowed characters, the unaccented uppercase letters A to Z and the digits 0 to 9.
	 * indexOf on this string returns -1 for lowercase letters and for Ñ.
	 */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Both have scale 2, and BigDecimal.equals compares scale as well as value, so UNO is not
	 * equal to BigDecimal.ONE; compareTo returns 0 for that pair.
	 */
	public static final BigDecimal UNO = new BigDecimal("1.00");
	public static final BigDecimal UNMEDIO = new BigDecimal("0.50");

	public static final int ANIOMIN = 1905;
	public static final int ANIOMIN_23 = 1910;
	public static final int MAX_CAUSAS = 11;
	/* Discapacidad */
	public static final int SINDISCAPACIDAD = 0;
	public static final int ENTRE33Y65 = 1;
	public static final int MAS65 = 2;
	
	/* Situaciones familiares */
	public static final int SITUACION1 = 1;
	public static final int SITUACION2 = 2;
	public static final int SITUACION3 = 3;
	
	//Situaciones Personales
	public static final int ACTIVO = 1; // de trabajo activo
	public static final int PENSIONISTA = 2; // Recibe pension
	public static final int DESEMPLEADO = 3; // Desempleado
	public static final int OTRASSITUACIONES = 4; // Otras situaciones
	
	// Contrato
	public static final int GENERAL = 1;
	public static final int INFERIORALANIO = 2;
	public static final int RELACIONESPECIAL = 3;
	public static final int MANUALES = 4;
	
	// impresión descripcion discapacidad
	public static final String TXTSINDISCAPACIDAD = "Sin discapacidad";
	public static final String TXT3365 = "Desde el 33% al 64%";
	public static final String TXT65 = "El 65% o más";
	
	//Ordenes
	/**
	 * Indica inicio proceso en cascada
	 */
	public static final int INIC_PRO_CA = 0;
	
	public static final int CONT_PRO_CA = 1;
	
	public static final int FIN_PRO_CA = 2;
	
	public static final int PRO_ERROES_CA = 3;

	/* ESQUEMAS PARA VALIDACION */
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Built from strings, so each limit is exact with scale 2, such as 45.00 or 0.80. new
	 * BigDecimal(0.8) built from a double would hold its binary approximation instead.
	 */
	public static final BigDecimal TIPO_MAXIMO_N2019 = new BigDecimal("45.00");
	public static final BigDecimal TIPO_MAXIMO_N2021_RD = new BigDecimal("47.00");
	
	public static final BigDecimal TIPO_MINIMO_PEONADAS = new BigDecimal("2.00");
	public static final BigDecimal TIPO_MINIMO_PEONADAS_CEUTA = new BigDecimal("0.80");
	public static final BigDecimal TIPO_MINIMO_REL_ESPECIALES = new BigDecimal("15.00");
	public static final BigDecimal TIPO_MAXIMO_CEUTA_N2019 = new BigDecimal("18.00");
	public static final BigDecimal TIPO_MAXIMO_CEUTA_N2021_RD = new BigDecimal("19.00");
	public static final BigDecimal TIPO_MINIMO_RELACIONESPECIAL_CEUTA = new BigDecimal("6.00");
	/**
	 * 0.01 is one unit in the last decimal place of the scale-2 rates above.
	 */
	public static final BigDecimal MARGEN_ERROR_TIPO = new BigDecimal("0.01");	
	/**
	 * Evaluated once at class initialization. BigDecimal.valueOf(33007.2) goes through
	 * Double.toString and yields 33007.2 with scale 1, and multiplying by 0.02 (scale 2) gives
	 * 660.144 with scale 3, unlike the scale-2 rate constants.
	 */
	public static final BigDecimal PORCENTAJE2 = new BigDecimal("0.02").multiply(BigDecimal.valueOf(33007.2)); 
	
	/**
	 * The private constructor means no instances are created; every member is static and is
	 * reached through the class name.
	 */
	private  PerceptorBeanTipos(){
	}
	
	//Cadenas de caracteres para los elementos
	public static final String P_NIFRET = "nifret";
	public static final String P_APERET = "aperet";
	public static final String P_NIFPER = "nifper";
	public static final String P_APEPER = "apeper";
	public static final String P_ANIOPER = "anoper";
	public static final String P_SITUFAM = "situfam";
	public static final String P_NIFCON = "nifcon";
	public static final String P_DISCAPER = "discaper";
	public static final String P_MOVILPER = "movilper";
	public static final String P_RESICEME = "resiceme";
	public static final String P_SITUPER = "situper";
	public static final String P_CONTRATO = "contrato";
	public static final String P_MOVIL = "movil";
	public static final String P_RETRIB = "retrib";
	public static final String P_IRREGULAR1 = "irregular1";
	public static final String P_IRREGULAR2 = "irregular2";
	public static final String P_COTIZACIONES = "cotizaciones";
	public static final String P_CONYUGE = "conyuge";	
	public static final String P_ANUALIDADES = "anualidades";
	public static final String P_RENCEME = "renceme";
	public static final String P_PRESVIV = "presviv";
	public static final String P_CAUSA = "causa";
	public static final String P_PERCIBIDO = "percibido";
	public static final String P_RETENIDO = "retenido";
	public static final String P_RETRIBA = "retriba";
	public static final String P_IMPORTEA = "importea";
	public static final String P_RENCEMEA = "rencemea";
	public static final String P_BASEA = "basea";
	public static final String P_MINPERFAA = "minperfaa";
	public static final String P_TIPOA = "tipoa";
	public static final String P_MINORADO = "minorado";
	public static final String P_MINOPAGOA = "minopagoa";
	public static final String P_REGULARIZACION = "regularizacion";
	public static final String P_DESCENDIENTES = "descendientes";
	public static final String P_ASCENDIENTES = "ascendientes";
	public static final String P_NUMDES = "numdes";
	public static final String P_NUMDES3 = "numdes3";
	public static final String P_NUMDES325 = "numdes325";
	public static final String P_NUMDESMAS3 = "numdesmas3";
	public static final String P_NUMDESMAS3EN = "numdesmas3en";
	public static final String P_NUMDES325EN = "numdes325en";
	public static final String P_NUMDES3EN = "numdes3en";
	public static final String P_NUMDES3365 = "numdes3365";
	public static final String P_NUMDES3365EN = "numdes3365en";
	public static final String P_NUMDESMOV = "numdesmov";
	public static final String P_NUMDESMOVEN = "numdesmoven";
	public static final String P_NUMDES65 = "numdes65";
	public static final String P_NUMDES65EN = "numdes65en";
	public static final String P_COMHIJO1 = "comhijo1";
	public static final String P_COMHIJO2 = "comhijo2";
	public static final String P_COMHIJO3 = "comhijo3";
	public static final String P_NUMAS = "numas";
	public static final String P_NUMAS65A = "numas65a";
	public static final String P_NUMAS65AEN = "numas65aen";
	public static final String P_NUMAS75A = "numas75a";
	public static final String P_NUMAS75AEN = "numas75aen";
	public static final String P_NUMAS3365 = "numas3365";
	public static final String P_NUMAS3365EN = "numas3365en";
	public static final String P_NUMAS65 = "numas65";
	public static final String P_NUMAS65EN = "numas65en" ;
	public static final String P_NUMASMOV = "numasmov";
	public static final String P_NUMASMOVEN = "numasmoven";
	/**
	 * "importe" and "tipo" are prefixes of "importea", "importereg", "tipoa" and "tiporeg", so a
	 * startsWith test cannot tell these keys apart, while an exact comparison can.
	 */
	public static final String P_IMPORTE = "importe";
	public static final String P_TIPO = "tipo";
	public static final String P_GASTOSGEN = "gastosgen";
	public static final String P_INCREGASMOVIL = "incregasmovil";
	public static final String P_INCREGASDISTRA = "incregasdistra";
	public static final String P_OTROSGASTOS = "otrosgastos";
	public static final String P_GASTOS = "gastos";
	public static final String P_RNT = "rnt";
	public static final String P_RED20 = "red20";
	public static final String P_RNTREDU = "rntredu";
	public static final String P_PENSION = "pension";
	public static final String P_HIJOS = "hijos";
	public static final String P_DESEM = "desem";
	public static final String P_MINPERFA = "minperfa";
	public static final String P_MINCON = "mincon";
	public static final String P_MINDES = "mindes";
	public static final String P_MINAS = "minas";
	public static final String P_MINDIS = "mindis";
	public static final String P_MINPER = "minper";
	public static final String P_PER65 = "per65";
	public static final String P_PER75 = "per75";
	public static final String P_MINDESG = "mindesg";
	public static final String P_MINDES3 = "mindes3";
	public static final String P_AS65 = "as65";
	public static final String P_AS75 = "as75";
	public static final String P_MDISDEAS = "mdisdeas";
	public static final String P_DISPER = "disper";
	public static final String P_ASISPER = "asisper";
	public static final String P_DISDES = "disdes";
	public static final String P_ASISDES = "asisdes";
	public static final String P_DISAS = "disas";
	public static final String P_ASISAS = "asisas";
	public static final String P_REDU = "redu";
	public static final String P_BASE = "base";
	public static final String P_EXENTOS = "exentos";
	/**
	 * "cuota" is likewise a prefix of "cuota1", "cuota2" and "cuotacm".
	 */
	public static final String P_CUOTA = "cuota";
	public static final String P_CUOTA1 = "cuota1";
	public static final String P_CUOTA2 = "cuota2";
	public static final String P_CEUMELI = "ceumeli";
	public static final String P_CUOTACM = "cuotacm";
	public static final String P_MINOPAGO = "minopago";
	public static final String P_DIFERENCIAPOSITIVA = "diferenciapositiva";
	public static final String P_IMPORTEREG = "importereg";
	public static final String P_TIPOREG = "tiporeg";
	public static final String P_MINDISC = "mindisc";
}
