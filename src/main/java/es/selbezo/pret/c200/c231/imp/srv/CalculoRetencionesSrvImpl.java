/*
 * Validates and computes income-tax withholding data held in a PerceptorBean, a keyed store that
 * every method reads with getValor or getValorAsBigDecimal and writes with setValor, so the
 * methods share state only through named keys. validar must run before calcular: it writes numdes,
 * the sorted descendientesOrdenados list and the regularizacion flag that later steps read, and it
 * adds coded errors with setErr. calcular then chains fixed steps from expenses through net
 * income, reductions, family minimum, base, cuota and rate to the yearly importe, and for
 * regularizations recomputes importe from the amounts already paid, passing each formula's text to
 * escribirDesarrollo. Warning checks, a post-calculation validation, JSON loading through Gson
 * with read-only adapters, and static character tests for names complete the service.
 */
package es.selbezo.pret.c200.c231.imp.srv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import es.selbezo.pret.c200.api.bean.AscendienteBean;
import es.selbezo.pret.c200.api.bean.DescendienteBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean.TipoErrorValidacion;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c200.c231.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.imp.bean.AscendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.DescendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.ErrorValidacionBeanImpl;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.ValidaNif;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Implementación del Servicio de cálculo de las retenciones. No implementa servlet ninguno.
 */
public class CalculoRetencionesSrvImpl implements CalculoRetencionesSrv {

	private static final long serialVersionUID = 1L;

	private static final String REGULARIZACION_CONSIGNADA = "regularización consignada.";
	/**
	 * Shared message for the three errors that require a cause to stand alone: R9032, R9037 and
	 * R9046.
	 */
	private static final String REGULARIZACION_INCOMPATIBLES_ENTRE_SI = "Ha seleccionado causas de regularización incompatibles entre sí.";
	/**
	 * Set of characters validaNifMayus accepts; any character outside it, such as a lowercase
	 * letter, a space or a hyphen, fails the NIF format checks R9002, R9006 and R9016.
	 */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Threshold for retrib: presviv with retrib at or above it raises R9028, the presviv-based
	 * minopago is only computed below it, and 2% of it, 0.02 × 33007.20 = 660.144 rounded to
	 * 660.14, is the final cap on minopago in regularizacion.
	 */
	private static final BigDecimal LIMITE_33007_CON_20 = new BigDecimal("33007.20");
	private static final BigDecimal LIMITE_22000 = new BigDecimal("22000.00");
	/**
	 * Factor applied in rendimientosSujetosARetencion to the excess of retrib over the
	 * situfam/numdes threshold, giving limite, the cap on cuota for lower retrib.
	 */
	private static final BigDecimal LIMITE = new BigDecimal("0.43");
	/**
	 * Two per cent rate used for minopago in both calculations and for the minopagoa caps in
	 * validar.
	 */
	private static final BigDecimal CERODOS = new BigDecimal("0.02");
	/**
	 * Fixed desem amount, set only when situper is 3.
	 */
	private static final BigDecimal BD1200 = new BigDecimal("1200.00");
	/**
	 * Fixed amount used both for hijos (more than two descendants) and for pension (situper 2).
	 */
	private static final BigDecimal BD600 = new BigDecimal("600.00");
	/**
	 * Caps irregular1 at 30% of retrib in validar, and is also the rate of the 20200 to 35200
	 * bracket in escala.
	 */
	private static final BigDecimal BD030 = new BigDecimal("0.30");
	/**
	 * Absolute cap for irregular1, checked by R9026.
	 */
	private static final BigDecimal BD90000 = new BigDecimal("90000.00");
	/**
	 * Fixed minper amount that starts mincon.
	 */
	private static final BigDecimal BD5550 = new BigDecimal("5550.00");
	/**
	 * Used for gastosgen, and again for incregasmovil when movil is set.
	 */
	private static final BigDecimal BD2000 = new BigDecimal("2000.00");
	/**
	 * Added as per75, and divided by convivencia as as75, for anyone older than 74.
	 */
	private static final BigDecimal BD1400 = new BigDecimal("1400.00");
	/**
	 * Cap on mincon; it equals 5550 + 1150 + 1400, the largest sum minimoDelContribuyente can
	 * build.
	 */
	private static final BigDecimal BD8100 = new BigDecimal("8100.00");
	/**
	 * incregasdistra amounts for situper 1: the higher one for discaper 2 or discaper 1 with
	 * movilper, the lower one for discaper 1 alone.
	 */
	private static final BigDecimal BD7750 = new BigDecimal("7750.00");
	private static final BigDecimal BD3500 = new BigDecimal("3500.00");
	/**
	 * Added as per65 for a perceptor older than 64 and, divided by convivencia, as as65 for every
	 * listed ascendant.
	 */
	private static final BigDecimal BD1150 = new BigDecimal("1150.00");
	/**
	 * Per-position amounts for mindesg: first, second, third and every further descendant in
	 * birth-year order.
	 */
	private static final BigDecimal BD2400 = new BigDecimal("2400.00");
	private static final BigDecimal BD2700 = new BigDecimal("2700.00");
	private static final BigDecimal BD4000 = new BigDecimal("4000.00");
	private static final BigDecimal BD4500 = new BigDecimal("4500.00");
	/**
	 * Added to mindes3 for each descendant born, or adopted, after 2020.
	 */
	private static final BigDecimal BD2800 = new BigDecimal("2800.00");
	/**
	 * Disability amounts: the larger one for grade 2, the smaller one for grade 1 and also for
	 * every assistance amount (asisper, asisdes, asisas).
	 */
	private static final BigDecimal BD9000 = new BigDecimal("9000.00");
	private static final BigDecimal BD3000 = new BigDecimal("3000.00");
	/**
	 * Added to minperfa before escala when anualidades splits the base, so cuota2 is taken on a
	 * larger minimum in that case.
	 */
	private static final BigDecimal BD1980 = new BigDecimal("1980.00");
	/**
	 * Divisor giving cuotacm as half of cuota.
	 */
	private static final BigDecimal BD2 = new BigDecimal("2.00");
	private static final BigDecimal BD5565 = new BigDecimal("5565.00");
	private static final BigDecimal BD13115 = new BigDecimal("13115.00");
	private static final BigDecimal BD16825 = new BigDecimal("16825.00");
	private static final BigDecimal BD15 = new BigDecimal("1.5");
	/**
	 * Share of cuota kept when ceumeli applies, both in diferenciapositiva and in importereg.
	 */
	private static final BigDecimal BD040 = new BigDecimal("0.40");
	/**
	 * Absolute cap on minopagoa, checked by R9044.
	 */
	private static final BigDecimal BD66014 = new BigDecimal("660.14");
	/**
	 * Bracket limits, base amounts and rates of escala; each base amount is the previous base plus
	 * the previous bracket width times its rate, e.g. 12450 × 0.19 = 2365.50 and 2365.50 + 7750 ×
	 * 0.24 = 4225.50, so the scale has no jumps at the limits.
	 */
	private static final BigDecimal BD12450 = new BigDecimal("12450.00");
	private static final BigDecimal BD019 = new BigDecimal("0.19");
	private static final BigDecimal BD20200 = new BigDecimal("20200.00");
	private static final BigDecimal BD236550 = new BigDecimal("2365.50");
	private static final BigDecimal BD024 = new BigDecimal("0.24");
	private static final BigDecimal BD60000 = new BigDecimal("60000.00");
	private static final BigDecimal BD872550 = new BigDecimal("8725.50");
	private static final BigDecimal BD045 = new BigDecimal("0.45");
	private static final BigDecimal BD1790150 = new BigDecimal("17901.50");
	private static final BigDecimal BD047 = new BigDecimal("0.47");
	private static final BigDecimal BD300000 = new BigDecimal("300000.00");
	private static final BigDecimal BD12590150 = new BigDecimal("125901.50");
	private static final BigDecimal BD35200 = new BigDecimal("35200.00");
	private static final BigDecimal BD42255 = new BigDecimal("4225.50");
	private static final BigDecimal BD037 = new BigDecimal("0.37");

	/**
	 * Labels stored in comhijo1 to comhijo3 according to isPorEntero of the first three sorted
	 * descendants.
	 */
	private static final String POR_MITAD = "Por mitad";
	private static final String POR_ENTERO = "Por entero";
	/**
	 * Bean key of the birth-year-sorted copy of the descendant list that ordenarDescendientes
	 * builds and the minimum calculations read by index.
	 */
	private static final String DESCENDIENTES_ORDENADOS = "descendientesOrdenados";
	
	//Atributos que marcan los errores de Datos económicos
	private static final String ERR_RETRIBA = "retriba";
	private static final String ERR_MINORADO = "minorado";
	private static final String ERR_MINOPAGOA = "minopagoa";
	private static final String ERR_TIPOA = "tipoa";
	private static final String ERR_MINPERFAA = "minperfaa";
	private static final String ERR_BASEA = "basea";
	private static final String ERR_CAUSA = "causa";
	private static final String ERR_PRESVIV = "presviv";
	private static final String ERR_DESCENDIENTES = "descendientes";
	private static final String ERR_NIFCON = "nifcon";
	private static final String ERR_ANOPER = "anoper";
	private static final String ERR_NIFPER = "nifper";
	private static final String ERR_NIFRET = "nifret";
	private static final String ERR_SITUFAM = "situfam";
	private static final String ERR_PERCIBIDO = "percibido";
	private static final String ERR_RETRIB = "retrib";
	private static final String ERR_IRREGULAR1 = "irregular1";
	
	private static final BigDecimal BD17634 = new BigDecimal("17634.00");
	private static final BigDecimal BD15947 = new BigDecimal("15947.00");
	private static final BigDecimal BD17100 = new BigDecimal("17100.00");
	private static final BigDecimal BD15456 = new BigDecimal("15456.00");
	private static final BigDecimal BD16481 = new BigDecimal("16481.00");
	private static final BigDecimal BD14000 = new BigDecimal("14000.00");
	private static final BigDecimal BD14516 = new BigDecimal("14516.00");
	private static final BigDecimal BD15093 = new BigDecimal("15093.00");
	/**
	 * red20 limits: the full 6498 up to rnt 14047.50, then falling by 1.14 per euro; at rnt
	 * 19747.50 it reaches 6498 − 1.14 × 5700 = 0, so the falling line meets zero exactly at the
	 * upper limit.
	 */
	private static final BigDecimal BD1404750 = new BigDecimal("14047.50");
	private static final BigDecimal BD6498 = new BigDecimal("6498.00");
	private static final BigDecimal BD1974750 = new BigDecimal("19747.50");
	private static final BigDecimal BD114 = new BigDecimal("1.14");

	/**
	 * Thresholds per situfam and numdes used both for the exentos test and for limite; they carry
	 * no decimals, but adding pension and desem yields a two-decimal sum.
	 */
	private static final BigDecimal BD17270 = new BigDecimal("17270");
	private static final BigDecimal BD18617 = new BigDecimal("18617");
	private static final BigDecimal BD16696 = new BigDecimal("16696");
	private static final BigDecimal BD17894 = new BigDecimal("17894");
	private static final BigDecimal BD19241 = new BigDecimal("19241");
	private static final BigDecimal BD15000 = new BigDecimal("15000");
	private static final BigDecimal BD15599 = new BigDecimal("15599");
	private static final BigDecimal BD16272 = new BigDecimal("16272");

	/**
	 * retrib at or below this value is subject to the limite cap on cuota.
	 */
	private static final BigDecimal LIMITE_35200 = new BigDecimal("35200.00");


	/**
	 * Runs all input checks and returns true only when the bean holds no errors. It first derives
	 * the descendant and ascendant counts and the regularizacion flag, since later checks read
	 * numdes and regularizacion; each check then adds its own error independently, so one call can
	 * report many. desdeFichero only chooses between alternative codes for a zero anoper or
	 * percibido. String values are trimmed without a null test, so nifret, aperet, nifper and, for
	 * situfam 2, nifcon must be present as strings.
	 */
	@Override
	public boolean validar(PerceptorBean perceptorBean, boolean desdeFichero) {
		// Counts go first: calculoYComputoDeDescendientes also sorts the descendants into
		// descendientesOrdenados and writes numdes, which R9014 below and several calcular steps
		// read.
		calculoYComputoDeDescendientes(perceptorBean);
		calculoYComputoDeAscendientes(perceptorBean);
		
		//Calcula el valor de regularización para ver si hay algún valor marcado en el mismo. Si hay alguno a true se pone su valor a true en otro caso a false
		setRegularizacion(perceptorBean);
		
		//Si no existe el atributo err lo crea
		if(perceptorBean.getErr()==null){
			perceptorBean.borrarErr();
		}

		
		// One ValidaNif instance serves every NIF check; isOk is always read right after a
		// checkNif on the same NIF, so each block calls checkNif again before testing it.
		ValidaNif vln = new ValidaNif();
		String nifRet = (String) perceptorBean.getValor("nifret");
		int resul = vln.checkNif(nifRet);
		
		// The checks form a chain, so only the first failure is reported: blank gives R9001, a
		// character outside VALIDOSNIF (e.g. "b1234567x") gives R9002, and only a well-formed
		// string reaches the checkNif result for R9003.
		if("".equals(nifRet.trim())){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9001", "No existe NIF del retenedor.", ERR_NIFRET, -1));
		}else if(!validaNifMayus(nifRet)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9002", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
		}else if(resul==-1  || vln.isOk()==false){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9003", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
		}
		
		
		
		// The name is checked only with a non-blank NIF and a non-empty name, the name being
		// compared untrimmed. A natural-person NIF requires esAlfabeticoAEAT, which rejects
		// digits; any other NIF uses esAlfanumericaAEAT, which also accepts digits, ';' and '/'.
		// So "PEREZ 2" fails for a natural person but passes otherwise.
		String nifRetenedor = (String) perceptorBean.getValor("nifret");
		String nombreRetenedor =(String) perceptorBean.getValor("aperet");
		if(!"".equals(nifRetenedor.trim()) && !"".equals(nombreRetenedor)){
			resul = vln.checkNif(nifRetenedor);
			if((vln.esPersonaFisica(resul,false) && !esAlfabeticoAEAT(nombreRetenedor)) || 
					(!vln.esPersonaFisica(resul,false) && !esAlfanumericaAEAT(nombreRetenedor) ) ){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9004", "Nombre del retenedor incorrecto.", ERR_NIFPER, -1));
			}
		}
		
		String nifPer = (String) perceptorBean.getValor("nifper");
		resul = vln.checkNif(nifPer);
		// The perceptor must be a natural person per esPersonaFisica; a blank NIF and a
		// non-personal one share R9005, and only then are the character and checkNif tests
		// applied.
		if("".equals(nifPer.trim())|| !vln.esPersonaFisica(resul,false)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9005", "NIF del perceptor obligatorio de persona física.", ERR_NIFPER, -1));
		}else if(!validaNifMayus(nifPer)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9006", "NIF del perceptor obligatorio de persona física.", ERR_NIFPER, -1));
		}else if(resul==-1  || vln.isOk()==false){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9007", "NIF del perceptor incorrecto.", ERR_NIFPER, -1));			
		}
		
		// Cleared when the year is zero, so a missing year reports only R9010 or R9011 and not the
		// range error R9012 as well.
		boolean bValidarRangoAnio = true;
		Integer anioPer = (Integer) perceptorBean.getValor("anoper");
		if(anioPer==0){
			if(!desdeFichero){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9010", "Año de nacimiento del perceptor obligatorio.", ERR_ANOPER, -1));
			}else{
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9011", "Año nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
			}
			bValidarRangoAnio = false;
		}			
		// Accepted years are 1910 to 2023 inclusive; 1909 or 2024 gives R9012.
		if(bValidarRangoAnio && (anioPer<1910 || anioPer>2023)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9012", "Año nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
		}
		
		
		// Values outside 1 to 3 give R9013; within range, situfam 1 also needs numdes of at least
		// one, using the count written at the start of this method.
		int situFam = (Integer)perceptorBean.getValor("situfam");
		if(situFam<1 || situFam >3){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9013", "La situación familiar del perceptor es obligatoria.", ERR_SITUFAM, -1));
		}else{
			int numDes = (Integer) perceptorBean.getValor("numdes");
			if((situFam==1) && numDes==0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9014", "La situación familiar \"1\" exige que el contribuyente tenga al menos un descendiente que dé derecho a la reducción de la tributación conjunta para familias monoparentales.", ERR_SITUFAM, -1));
			}
		}
		
		// The spouse NIF is checked only for situfam 2, again as a chain that ends with the
		// natural-person test and the comparison with nifPer, which is exact and case-sensitive.
		if(situFam==2){
			String nifCon = (String) perceptorBean.getValor("nifcon");
			resul = vln.checkNif(nifCon);
			
			if("".equals(nifCon.trim())){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9015", "NIF del cónyuge obligatorio.", ERR_NIFCON, -1));
			}else if(!validaNifMayus(nifCon)){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9016", "El NIF del cónyuge es incorrecto.", ERR_NIFCON, -1));
			}else if(resul==-1 || vln.isOk()==false){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9017", "El NIF del cónyuge es incorrecto.", ERR_NIFCON, -1));
			}else{
				if(!vln.esPersonaFisica(resul,false)){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9018", "El NIF del cónyuge ha de ser de persona física.", ERR_NIFCON, -1));
				}else if(nifCon.equals(nifPer)){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9019", "El NIF del cónyuge no puede ser el mismo que el del contribuyente.", ERR_NIFCON, -1));
				}
			}
		}
		vln = null;

		// situper must be 1 to 4; contrato is checked only for situper 1, where it must also be 1
		// to 4.
		int situPer = (Integer)perceptorBean.getValor("situper");

		if(situPer!=1 && situPer!=2
				&& situPer!=3
				&& situPer!=4){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9020", "Situación laboral del perceptor incorrecta.", "situper", -1));
		}

		int contrato = (Integer)perceptorBean.getValor("contrato");
		if(situPer==1){
			if(contrato!=1 && contrato!=2 && contrato!=3 && contrato!=4){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9021", "Tipo de contrato incorrecto.", "contrato", -1));
			}
		}
		
		// Ages are taken against the fixed year 2023, and the error index i refers to the unsorted
		// descendientes list. Born 1998 gives 25, which is over 24, so such a descendant without
		// disability raises R9022. An anioAdopcion of 0 skips the adoption test.
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		int nD = descendientes.size();
		for(int i=0;i<nD;i++){
			
			int edad = 2023 - descendientes.get(i).getAnioNacimiento();
			if(edad>24 &&
					descendientes.get(i).getDiscapacidad()==0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9022", "Descendientes mayores de 25 años sin discapacidad no dan derecho a mínimo.", ERR_DESCENDIENTES, i));
			}
			
			if(descendientes.get(i).getAnioAdopcion()!=0 && 
					descendientes.get(i).getAnioNacimiento()>descendientes.get(i).getAnioAdopcion()){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9024", "El año de adopción debe ser igual o mayor al año de nacimiento.", ERR_DESCENDIENTES, i));
			}

		}
		descendientes = null;
		

		// An ascendant younger than 65 without disability raises R9023; born 1959 gives 2023 −
		// 1959 = 64, which fails, while 1958 passes.
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		int nA = ascendientes.size();
		
		for(int i=0;i<nA;i++){
			int edad = 2023 - ascendientes.get(i).getAnioNacimiento();
			if(edad<65 && ascendientes.get(i).getDiscapacidad()==0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9023", "Ascendientes menores de 65 años sin discapacidad no dan derecho a mínimo.", "ascendientes", i));
			}
		}
		ascendientes = null;
		
		// compareTo ignores scale, so 0, 0.0 and 0.00 all count as missing retribution.
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		if(retrib.compareTo(BigDecimal.ZERO)==0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9025", "Las retribuciones totales son obligatorias.", ERR_RETRIB, -1));
		}
		
		// Both irregular1 caps are checked separately and can both fire; with retrib 100000, an
		// irregular1 of 30000.01 passes the 90000 cap but exceeds 100000 × 0.30 = 30000 and gives
		// R90281.
		BigDecimal irregular1 = perceptorBean.getValorAsBigDecimal("irregular1");
		if(irregular1.compareTo(BD90000)>0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9026", "La cuantía máxima de la reducción (art.º 18.2 LIRPF) no puede superar el importe de 90.000 euros.", ERR_IRREGULAR1, -1));
		}
		
		if(irregular1.compareTo(retrib.multiply(BD030))>0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R90281", "La cuantía máxima de la reducción (art.18.2 LIRPF) no puede superar con carácter general, el 30% de las retribuciones totales.", ERR_IRREGULAR1, -1));
		}
		
		// The limit is inclusive for the error: retrib of exactly 33007.20 with presviv set gives
		// R9028.
		Boolean presviv = (Boolean) perceptorBean.getValor("presviv");
		if(presviv && retrib.compareTo(LIMITE_33007_CON_20)>=0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9028", "Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de datos económicos deberá desactivarse la casilla relativa a los pagos por préstamos destinados a la adquisición o rehabilitación de la vivienda habitual del perceptor.", ERR_PRESVIV, -1));
		}
		
		
		// causa is indexed 1 to 11, index 0 not being a cause, so the array must hold at least 12
		// entries; every value below is read once and reused by both branches.
		boolean regularizacion = (Boolean) perceptorBean.getValor("regularizacion");
		BigDecimal tipoa = perceptorBean.getValorAsBigDecimal("tipoa");
		BigDecimal minperfaa = perceptorBean.getValorAsBigDecimal("minperfaa");
		BigDecimal basea = perceptorBean.getValorAsBigDecimal("basea");
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		boolean minorado = (Boolean) perceptorBean.getValor("minorado");
		BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal("minopagoa");
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");
		BigDecimal retriba= perceptorBean.getValorAsBigDecimal("retriba");
		BigDecimal importea = perceptorBean.getValorAsBigDecimal("importea");
		boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");
		boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
		boolean renceme = (Boolean) perceptorBean.getValor("renceme");
		
		
		
		// With a regularization, the chosen causes must fit each other and the pre-regularization
		// fields; without one, every pre-regularization field must be empty.
		if(regularizacion){
			
			// Cause 9 must stand alone and requires presviv, while basea, minperfaa and tipoa must
			// stay zero.
			if(causa[9]){
				for(int i=1;i<=11;i++){
					if(causa[i] && i!=9){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9032",REGULARIZACION_INCOMPATIBLES_ENTRE_SI , ERR_CAUSA, 9));
					// The break stops the scan at the first other cause, so at most one R9032 is
					// added however many causes conflict.
					break;
					}
				}
				if(!presviv){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9033", "Si el perceptor no comunica que efectúa pagos por préstamos, la causa de regularización no puede ser la realización de pagos por préstamos destinados para la adquisición de la vivienda habitual.", ERR_PRESVIV, -1));
				}if(basea.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9034", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
				}if(minperfaa.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9035", "Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", ERR_MINPERFAA, -1));
				}if(tipoa.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9036", "Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", ERR_TIPOA, -1));
				}
			}
			// Cause 10 follows the cause 9 pattern, except that R9041 rejects presviv combined
			// with a retrib below 33007.20.
			if(causa[10]){
				for(int i=1;i<=11;i++){
					if(causa[i] && i!=10){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9037", REGULARIZACION_INCOMPATIBLES_ENTRE_SI , ERR_CAUSA, 10));
					break;
					}
				} if(basea.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9038", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
				}if(minperfaa.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9039", "Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", ERR_MINPERFAA, -1));
				}if(tipoa.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9040", "Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", ERR_TIPOA, -1));
				}if(presviv && retrib.compareTo(LIMITE_33007_CON_20)<0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9041","Si el perceptor ha comunicado que efectúa pagos para el préstamo de su vivienda la causa de regularización no puede ser la improcedencia de reducción del tipo de retención por pagos de préstamos destinados a la adquisición o rehabilitación de su vivienda habitual." , ERR_PRESVIV, -1));
				}
			} if(minorado && minopagoa.compareTo(BigDecimal.ZERO)==0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9042","Debe consignar el importe de la minoración por pagos de préstamos para vivienda antes de la regularización." , ERR_MINOPAGOA, -1));
			}if(minorado && (minopagoa.compareTo(BD66014)>0 || minopagoa.compareTo(retriba.multiply(CERODOS).setScale(2, BigDecimal.ROUND_DOWN))>0)){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9044","El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularización ni tampoco ser mayor de 660,14 euros.", ERR_MINORADO, -1));
			}if(!causa[9]&&!causa[11]&&presviv && !minorado){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9045","Si el perceptor ha comunicado que realiza pagos para el préstamo de su vivienda y antes de la regularización no se aplicó minoración por dicho concepto por pagos, la causa de regularización debe ser \"El perceptor ha comunicado que realiza pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual\".", ERR_MINORADO, -1));
			}
			
			// Cause 11 must also stand alone, and importea, basea, minperfaa and tipoa must all be
			// zero; those errors are filed under the cause with index 11.
			if(causa[11]){
				for(int i=1;i<=11;i++){
					if(causa[i] && i!=11){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9046", REGULARIZACION_INCOMPATIBLES_ENTRE_SI , ERR_CAUSA, 11));
					break;
					}
				}
				if (importea.compareTo(BigDecimal.ZERO) > 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9051",
							"Retenciones totales anuales determinadas antes de la regularización incompatible con Otras causas de regularización.",
							ERR_CAUSA, 11));
				} if(basea.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9053", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
				}if(minperfaa.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9054", "Mínimo personal y familiar determinado antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
				}if(tipoa.compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9055", "Tipo de retención aplicado con anterioridad a la regularización incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
				}
			}else if(!causa[11]){
				if(retriba.compareTo(percibido)<0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9056", "Las Retribuciones ya satisfechas con anterioridad a la regularización no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.", ERR_RETRIBA, -1));
				}if(retriba.compareTo(BigDecimal.ZERO)==0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9057", "Las retribuciones anuales consideradas con anterioridad a la regularización son obligatorias.", ERR_RETRIBA, -1));
				}if(!causa[9]&&!causa[10] && minperfaa.compareTo(BigDecimal.ZERO)==0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9058", "Mínimo personal y familiar determinado antes de la regularización es obligatorio.", ERR_MINPERFAA, -1));
				}
			}
			// percibido is required and retrib must exceed it strictly; regularizacion later
			// divides by retrib − percibido, which this keeps above zero for data that passes.
			if(percibido.compareTo(BigDecimal.ZERO)==0){
				if(!desdeFichero){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9059", "Las retribuciones ya satisfechas con anterioridad a la regularización son obligatorias.", ERR_PERCIBIDO, -1));
				}else{
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
							"R9060", "Falta contenido en Retribuciones ya satisfechas.", ERR_PERCIBIDO, -1));
				}
			}if(retrib.compareTo(percibido)<=0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9061", "Las Retribuciones totales consignadas en Datos económicos (importes anuales) no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad a la regularización.", ERR_RETRIB, -1));
			}
			
			// Scans from index 1 for the first selected cause; reaching the array length means
			// none is set.
			int i=1;
			while(i<causa.length && causa[i]==false){
				i++;
			}
			if(i==causa.length){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9062", "No ha seleccionado ninguna causa de regularización.", ERR_CAUSA, -1));				
			}
			
			// Causes 3 and 4 need their amounts: conyuge and anualidades respectively.
			if(causa[3] && perceptorBean.getValorAsBigDecimal("conyuge").compareTo(BigDecimal.ZERO)==0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9063", "No ha consignado el importe de la Pensión compensatoria a favor del cónyuge.", "conyuge", -1));
			}
			if(causa[4] && perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO)==0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9064", "No ha consignado el importe de las Anualidades por alimentos a favor de hijos.", "anualidades", -1));
			}
			
			// Cause 5 requires situfam 3.
			if(causa[5] && situFam!=3){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9065", "Si selecciona como causa de regularización el cambio de la situación familiar '2' a la situación familiar '3', sólo puede seleccionar situación familiar '3'.", ERR_SITUFAM, -1));
			}
			
			// At most one of causes 6, 7 and 8 may be chosen; any pair gives a single R9066.
			if((causa[6] && causa[7]) || (causa[6] && causa[8]) || (causa[7] && causa[8])){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9066", "Ha seleccionado dos causas de regularización incompatibles entre sí.", ERR_CAUSA, -1));
			}
			
			// These checks tie causes 6, 7 and 8 to the resiceme, renceme and rencemea flags in
			// the combinations the messages state.
			if(resiceme && causa[6]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9068", "Si el contribuyente tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularización no puede ser la pérdida de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", ERR_CAUSA, 6));
			}
			if(!resiceme && causa[7]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9069", "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularización no puede ser la adquisición de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", ERR_CAUSA, 7));
			}
			if(!resiceme && causa[8]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9070", "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o La Palma por residentes en Ceuta o Melilla o La Palma.", "resiceme", -1));
			}
			if(renceme && causa[8]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9071", "Si el contribuyente obtiene rendimientos en Ceuta o Melilla o La Palma, la causa de Regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o La Palma.", ERR_CAUSA, 8));
			}
			if(!rencemea && causa[6]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9072", "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla o La Palma con anterioridad a la regularización, no podrá seleccionar como causa de regularización la pérdida de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", ERR_CAUSA, 6));
			}
			if(!rencemea && causa[8]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
					"R9073", "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla o La Palma con anterioridad a la regularización, la causa de ésta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o La Palma.", ERR_CAUSA, 8));
			}
			
			
			// With cause 9 or 10, retrib must equal retriba; a higher value gives R9079 and a
			// lower one R9080, both filed under cause index 9.
			if(retrib.compareTo(retriba)>0 && (causa[9] || causa[10])){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9079", "La causa de regularización consignada es incompatible con el aumento del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa consignada, sin considerar el aumento de retribuciones, y la segunda, por la causa de regularización correspondiente a dicho aumento.", ERR_CAUSA, 9));
			}
			if(retrib.compareTo(retriba)<0 && (causa[9] || causa[10])){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9080", "La causa de regularización consignada es incompatible con la disminución del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa de regularización correspondiente a la disminución de retribuciones, y la segunda, por la causa de regularización consignada.", ERR_CAUSA, 9));
			}
			
			// Cause 10 excludes presviv and needs some earlier reduction: R9082 fires only when
			// minorado is false and minopagoa is zero at the same time.
			if(causa[10] && presviv){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9081", "La causa de regularización consignada es incompatible con la activación de la casilla de la pantalla de Datos Económicos relativa a los pagos por préstamos destinados a la vivienda habitual del perceptor. En consecuencia, deberá desactivarse dicha casilla.", ERR_PRESVIV, -1));
			}
			if(causa[10]&&minopagoa.compareTo(BigDecimal.ZERO)==0&&!minorado){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9082", "Si la causa de regularización es la 10 debe indicar, que en algún momento se aplicó la minoración por pagos y consignar el importe de la misma anteriormente determinado.", ERR_MINOPAGOA, -1));
			}
			// Without cause 10 or presviv, minopagoa may not exceed 2% of percibido, here
			// untruncated; with percibido 10000 the cap is 200.
			if(!causa[10]&&!presviv&& minopagoa.compareTo(CERODOS.multiply(percibido))>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9086", "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularización.", ERR_MINOPAGOA, -1));
			}
		}else if(!regularizacion){
			if(percibido.compareTo(BigDecimal.ZERO)>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9087", "Retribuciones ya satisfechas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", "percibido", -1));
			}
			if(perceptorBean.getValorAsBigDecimal("retenido").compareTo(BigDecimal.ZERO)>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9088", "Retenciones e ingresos a cuenta ya practicados incompatible con Regularización no cumplimentada.", "retenido", -1));
			}
			if(retriba.compareTo(BigDecimal.ZERO)>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9089", "Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_RETRIBA, -1));
			}
			if(importea.compareTo(BigDecimal.ZERO)>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9090", "Retenciones totales anuales determinadas antes de la regularización incompatible con Regularización no cumplimentada.", "importea", -1));
			}

			if(rencemea){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9077", "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla o La Palma incompatible con Regularización no cumplimentada.", ERR_CAUSA, -1));
			}
			if(basea.compareTo(BigDecimal.ZERO)>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9091", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Regularización no cumplimentada.", ERR_BASEA, -1));
			}if(minperfaa.compareTo(BigDecimal.ZERO)>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9092", "Mínimo personal y familiar determinado antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINPERFAA, -1));
			}if(tipoa.compareTo(BigDecimal.ZERO)>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9093", "Tipo de retención aplicado con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_TIPOA, -1));
			}if(minorado){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9075", "Minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINORADO, -1));
			}if(minopagoa.compareTo(BigDecimal.ZERO)!=0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9076", "Importe de la minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "minopago", -1));
			}
			int i=1;
			while(i<=causa.length && causa[i]){
				i++;
			}
			if(i==causa.length){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
						"R9078", "Si no hay Regularización no puede seleccionar ninguna causa de Regularización.", ERR_CAUSA, -1));
			}
		}
		// The result reflects every error the bean holds at this point.
		return perceptorBean.getErr().isEmpty();
	}

	
	
	/**
	 * Runs the withholding computation in a fixed order, since each step reads keys the earlier
	 * ones wrote: expenses feed rnt, rnt gives red20, both give rntredu, the reductions and family
	 * minimum give base, base and minperfa give cuota, ceumeli and minopago turn cuota into
	 * diferenciapositiva, which gives tipo and then importe. It reads numdes,
	 * descendientesOrdenados and regularizacion written by validar, so validar must run first.
	 * Example: retrib 30000, cotizaciones 2000, situper 1 and nothing else give otrosgastos 2000,
	 * rnt 28000, red20 0, rntredu 26000 and base 26000.
	 */
	@Override
	public void calcular(PerceptorBean perceptorBean) {
		calculosGastosDeducibles(perceptorBean);
		rendimientoNetoTrabajo(perceptorBean);
		reduccionPorObtencionDeRendimientosDelTrabajo(perceptorBean);
		rendimientoNetoReducido(perceptorBean);
		reduccionPensionistaDeLaSSOClasesPasivas(perceptorBean);
		reduccionMasDe2Descendientes(perceptorBean);
		reduccionPorSerDesempleado(perceptorBean);
		minimoPersonalYFamiliar(perceptorBean);
		baseParaCalcularElTipoDeretencion(perceptorBean);
		cuotaDeRetencion(perceptorBean);
		tipoPrevioRetencion(perceptorBean);
		aplicacionReduccionPagoPrestamos(perceptorBean);
		tipoDeRetencionAplicable(perceptorBean);
		importeAnualRetencionesIngresosACuenta(perceptorBean);
		// When a regularization is flagged, regularizacion overwrites the importe just computed
		// with one based on the amounts already paid.
		if((Boolean)perceptorBean.getValor("regularizacion"))
			regularizacion(perceptorBean);
	}
	

	/**
	 * Recomputes withholding after a change: importereg, the yearly amount due, from cuota;
	 * minopago from the loan fields and the causes; tiporeg as the rate for the pay still due; and
	 * importe as that rate on retrib − percibido plus retenido. When only causes 1 to 4 are set,
	 * importe is further limited against basea, minperfa, importea and tipoa. It relies on cuota,
	 * ceumeli, base and minperfa set earlier by calcular, and on retrib being nonzero and above
	 * percibido.
	 */
	private void regularizacion(PerceptorBean perceptorBean) {
		// Calculo de importereg
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		Boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
		Boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");
		Boolean renceme = (Boolean) perceptorBean.getValor("renceme");
		Boolean ceumeli = (Boolean) perceptorBean.getValor("ceumeli");

		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		BigDecimal retriba = perceptorBean.getValorAsBigDecimal("retriba");
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");
		BigDecimal cuota = perceptorBean.getValorAsBigDecimal("cuota");
		
		
		// The first matching branch wins. In the first, percibido keeps the full cuota share and
		// the rest gets 0.40 of it: cuota 3000, retrib 30000, percibido 10000 give 10000 × 0.1 +
		// 20000 × 0.04 = 1800. The next two branches swap the shares: 10000 × 0.04 + 20000 × 0.1 =
		// 2400.
		if(ceumeli && !rencemea && (causa[7] || causa[11]) ){
			// Ratios are divided at 10 decimals with HALF_UP, so a zero retrib throws
			// ArithmeticException; validar reports a zero retrib as R9025.
			BigDecimal aux1 = percibido.multiply(cuota.divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.multiply(BD040).divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " / " + retrib + ") + ("
			+ retrib + " - " + percibido + ") * (" + cuota + " * 0.40) / " + retrib 
			+ " = " + perceptorBean.getValor("importereg"));
		}else if(resiceme && !renceme &&  rencemea && (causa[8] || causa[11]) ) {
			BigDecimal aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota
			 + " * 0.40) / " + retrib + " + (" + retrib  + " - " + percibido + ") * " + cuota + " / " + retrib
			 + " = " +perceptorBean.getValor("importereg"));
		}else if(!resiceme && !renceme && rencemea && (causa[6] || causa[11])){
			BigDecimal aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " * 0.40) / " 
			+ retrib + " + (" + retrib  + " - " + percibido  + ") * " + cuota  + " / " + retrib  
			+ " = " + perceptorBean.getValor("importereg"));
		}else if(ceumeli && rencemea){
			perceptorBean.setValor("importereg", cuota.multiply(BD040));
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + cuota + " * 0,40");
		}else{
			perceptorBean.setValor("importereg", cuota);
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + cuota);
		}//Calculo de importereg acaba
		
		
		//Calculo de minopago
		BigDecimal aux1 = null, aux2 = null;
		
		Boolean presviv = (Boolean)perceptorBean.getValor("presviv");
		Boolean minorado = (Boolean)perceptorBean.getValor("minorado");
		BigDecimal minopagoa= perceptorBean.getValorAsBigDecimal("minopagoa");
		// With none of causes 1 to 8, minopago depends on causes 9, 10 or 11; cause 9 with presviv
		// and retrib below 33007.20 adds 2% of the pay still due: retrib 30000 and percibido 10000
		// give 400, or 550 when minorado adds a minopagoa of 150.
		if(!(causa[1]||causa[2]||causa[3]||causa[4]||causa[5]||causa[6]||causa[7]||causa[8])){
			if(causa[9] && presviv && retrib.compareTo(LIMITE_33007_CON_20)<0){
				BigDecimal aux = retrib.subtract(percibido);
				if(minorado){
					perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));// minopago = minopagoa + (retrib - percibido) * 0.02;
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * (" + retrib + " – " + percibido + ") = " + perceptorBean.getValor("minopago"));
				}else{
					perceptorBean.setValor("minopago", aux.multiply(CERODOS));// minopago = (retrib - percibido) * 0.02;
					perceptorBean.escribirDesarrollo("MINOPAGO = 2% * (" + retrib + " – " + percibido + ") = " + perceptorBean.getValor("minopago"));
				}
			}else if(causa[10]&&minorado && !presviv){
				BigDecimal aux = retrib.subtract(percibido).multiply(CERODOS);
				perceptorBean.setValor("minopago", minopagoa.subtract(aux));//minopago = minopagoa - (retrib - percibido) * 0.02;
				perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * (" + retrib + " – " + percibido + ") = " + perceptorBean.getValor("minopago"));
			}else if(causa[11]){
				if (minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
					if (retrib.compareTo(retriba) > 0) {
						BigDecimal aux = retrib.subtract(retriba);
						aux1 = aux.multiply(CERODOS);
						perceptorBean.setValor("minopago", minopagoa.add(aux1));// minopago = minopagoa + aux * 0.02;
						perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + "2% * (" + retrib + " – " + retriba +  ") = " + perceptorBean.getValor("minopago"));
					}else if(retrib.compareTo(retriba)<0){
						BigDecimal aux = retriba.subtract(retrib);
						aux1 = aux.multiply(CERODOS);
						perceptorBean.setValor("minopago", minopagoa.subtract(aux1));// minopago = minopagoa - aux * 0.02;
						perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * (" + retriba + " – "  + retrib + ") = " + perceptorBean.getValor("minopago"));
					}else{
						perceptorBean.setValor("minopago", minopagoa);//Debe tener el mismo valor que minopagoa
						perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
					}
				}else if(minorado && !presviv){
					perceptorBean.setValor("minopago", minopagoa);//Debe tener el mismo valor que minopagoa
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
				}else if(!minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20)<0){
					aux1 = retrib.subtract(percibido);
					perceptorBean.setValor("minopago", aux1.multiply(CERODOS));// minopago = aux * 0.02;
					perceptorBean.escribirDesarrollo("MINOPAGO = 2% * (" + retrib + " – " + percibido + ") = " + perceptorBean.getValor("minopago"));
				}else{
					perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
					perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");
				}
			}else{
				perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
				perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");	
			}
		}else if(minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20)<0){
			BigDecimal aux = retrib.subtract(retriba).abs();
			
			if (retrib.compareTo(retriba) > 0) {
				perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));// minopago = minopagoa + (retrib - retriba) * 0.02;
				perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * (" + retrib + " – "
						+ retriba + ") = " + perceptorBean.getValor("minopago"));
			} else if (retrib.compareTo(retriba) < 0) {
				perceptorBean.setValor("minopago", minopagoa.subtract(aux.multiply(CERODOS)));// minopago = minopagoa - (retriba - retrib) * 0.02;
				perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * (" + retriba + " – "
						+ retrib + ") = " + perceptorBean.getValor("minopago"));
			}else {
				perceptorBean.setValor("minopago", minopagoa); // Debe tener el mismo valor que minopagoa
				perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
			}
		}else if(minorado && !presviv){
			perceptorBean.setValor("minopago", minopagoa);//Debe tener el mismo valor que minopagoa
			perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
		}else{
			perceptorBean.setValor("minopago", BigDecimal.ZERO);
			perceptorBean.escribirDesarrollo("MINOPAGO = 0  ");
		}
		
		// Caps run in order: the PORCENTAJE2 limit when presviv is set, truncation to cents, then
		// the fixed cap 0.02 × 33007.20 = 660.144, rounded half up to 660.14.
		if(presviv && perceptorBean.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.PORCENTAJE2)>0){
			perceptorBean.setValor("minopago", PerceptorBeanTipos.PORCENTAJE2);
			perceptorBean.escribirDesarrollo("MINOPAGO = 2,00%*33.007,20 = " + perceptorBean.getValor("minopago"));
		}
		
		perceptorBean.setValor("minopago",
				perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		BigDecimal aux=CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, BigDecimal.ROUND_HALF_UP);
		if(perceptorBean.getValorAsBigDecimal("minopago").compareTo(aux)>0){
			perceptorBean.setValor("minopago",aux);//Como máximo se aplica 0.02 * 33007.20
		}
		aux=null;


		//Calculo de tiporeg
		BigDecimal dividendo =perceptorBean.getValorAsBigDecimal("importereg").subtract(perceptorBean.getValorAsBigDecimal("retenido")).subtract(perceptorBean.getValorAsBigDecimal("minopago"));
		// tiporeg is the percentage of the pay still due that must still be withheld: importereg
		// 3000, retenido 800, minopago 0, retrib 30000 and percibido 10000 give 2200 / 20000 =
		// 0.11, stored as 11 after movePointRight(2).
		BigDecimal divisor = retrib.subtract(percibido);
		BigDecimal resul = dividendo.divide(divisor,10,BigDecimal.ROUND_HALF_UP);
		perceptorBean.setValor("tiporeg", resul.movePointRight(2));
		perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importereg") + " - " + perceptorBean.getValorAsBigDecimal("retenido") + " - " + perceptorBean.getValorAsBigDecimal("minopago") +  ") / (" + retrib + " - " + percibido + ")] * 100 = " + perceptorBean.getValor("tiporeg"));
		dividendo = null;
		divisor = null;
		resul = null;
		
		
		// A negative rate becomes 0.00, then the value is truncated to two decimals, so 11.23789
		// becomes 11.23.
		if(perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO)<0){
			perceptorBean.setValor("tiporeg", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("TIPOREG = 0,00");
		}
		perceptorBean.setValor("tiporeg",
				perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValor("tiporeg"));
		
		
		int situper = (Integer)perceptorBean.getValor("situper");
		int contrato = (Integer)perceptorBean.getValor("contrato");
		
		// Caps and minimums are exclusive else-if steps: a rate above a cap is lowered and no
		// minimum applies; otherwise the contrato 3 or 2 minimum for situper 1 raises it through
		// max. With ceumeli and rencemea, TIPO_MAXIMO_CEUTA_N2021_RD is tested before the general
		// cap.
		if (ceumeli) {
			if (rencemea && perceptorBean.getValorAsBigDecimal("tiporeg")
					.compareTo(PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD) > 0) {
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD);
				perceptorBean.escribirDesarrollo("TIPOREG = 19,00");
			} else if (perceptorBean.getValorAsBigDecimal("tiporeg")
					.compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD) > 0) {
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD);
				perceptorBean.escribirDesarrollo("TIPOREG = 47,00 ");
			} else if (situper == 1 && contrato == 3) {
				perceptorBean.setValor("tiporeg",
						perceptorBean.getValorAsBigDecimal("tiporeg")
								.max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				perceptorBean.escribirDesarrollo("TIPOREG = 6,00");
			} else if (situper == 1 && contrato == 2) {
				perceptorBean.setValor("tiporeg",
						perceptorBean.getValorAsBigDecimal("tiporeg")
								.max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
				perceptorBean.escribirDesarrollo("TIPOREG = 0,80");
			}
		} else {
			if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD) > 0) {
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD);
				perceptorBean.escribirDesarrollo("TIPOREG = 47,00");
			} else if (situper == 1 && contrato == 3) {
				perceptorBean.setValor("tiporeg",
						perceptorBean.getValorAsBigDecimal("tiporeg")
								.max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
				perceptorBean.escribirDesarrollo("TIPOREG = 15,00");
			} else if (situper == 1 && contrato == 2) {
				perceptorBean.setValor("tiporeg",
						perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
				perceptorBean.escribirDesarrollo("TIPOREG = 2,00");
			}
		}
		//Hasta aquí se ha determinado TIPOREG
		
		
		
		//Comienza a determinar importe
		perceptorBean.setValor("importe", retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2)
				.add(perceptorBean.getValorAsBigDecimal("retenido")).setScale(2,BigDecimal.ROUND_HALF_UP));
		perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR ({[(" + retrib + " – " + percibido + ") * " 
				+ perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100 + " + perceptorBean.getValorAsBigDecimal("retenido")
				+ ") = " + perceptorBean.getValor("importe"));

		// importe was just set to (retrib − percibido) × tiporeg / 100 + retenido, rounded half
		// up: 20000 × 11 / 100 + 800 = 3000.00. This adjustment runs only when every set cause
		// lies among 1 to 4; diferencia, basea − minperfaa floored at zero, is compared with the
		// present base − minperfa to hold back the rate or the rise in importe.
		if (!(causa[5] || causa[6] || causa[7] || causa[8] || causa[9] || causa[10] || causa[11])) {
			boolean revisar = false;
			BigDecimal diferencia = perceptorBean.getValorAsBigDecimal("basea")
					.subtract(perceptorBean.getValorAsBigDecimal("minperfaa")).compareTo(BigDecimal.ZERO) > 0
							? perceptorBean.getValorAsBigDecimal("basea")
									.subtract(perceptorBean.getValorAsBigDecimal("minperfaa"))
							: BigDecimal.ZERO;
			perceptorBean.escribirDesarrollo("DIFERENCIA = " + perceptorBean.getValorAsBigDecimal("basea")
					+ " – " + perceptorBean.getValorAsBigDecimal("minperfaa") + " = " + diferencia);
			BigDecimal increimporte = BigDecimal.ZERO;
			BigDecimal increbasemin = BigDecimal.ZERO;

			// If base − minperfa did not grow, tiporeg may not exceed tipoa: basea 26000 and
			// minperfaa 5550 give 20450; with base − minperfa also 20450 and tiporeg 11 above
			// tipoa 10, tiporeg becomes 10.
			if (diferencia
					.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa"))) >= 0
					&& perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(perceptorBean.getValorAsBigDecimal("tipoa"))>0 ){
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tipoa"));
				perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValorAsBigDecimal("tipoa"));
				revisar = true;// Se revisan después los tipos mínimos.

			} else if (diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa"))) < 0 && perceptorBean.getValorAsBigDecimal("importea").compareTo(perceptorBean.getValorAsBigDecimal("importe"))<0) {
				increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
				perceptorBean.escribirDesarrollo("INCREIMPORTE = " + perceptorBean.getValorAsBigDecimal("importe") + " - " + perceptorBean.getValorAsBigDecimal("importea"));
				increbasemin = perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa")).subtract(diferencia);
				perceptorBean.escribirDesarrollo("INCREBASEMIN = " + perceptorBean.getValorAsBigDecimal("base") + " - " + perceptorBean.getValorAsBigDecimal("minperfa") + " - " + diferencia + " = " + increbasemin);
				if(increimporte.compareTo(increbasemin)>0) {
				revisar = true;
				perceptorBean.setValor("importe",  perceptorBean.getValorAsBigDecimal("importea").add(increbasemin));
				perceptorBean.escribirDesarrollo("IMPORTE = " + perceptorBean.getValorAsBigDecimal("importea") + " + " + increbasemin + " = " + perceptorBean.getValor("importe"));
			
				// The rate is rebuilt from the limited importe at 10 decimals, then truncated or
				// zeroed below.
				perceptorBean.setValor("tiporeg",(perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("retenido")))
						.divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2) );
				perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importe") + " - " + perceptorBean.getValorAsBigDecimal("retenido") + ") / (" + retrib + " - " + percibido + ")] * 100  = " + perceptorBean.getValor("tiporeg"));
				//TIPOREG tiene que ser > 0 si no pone TIPOREG a 0
				if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0) {
					perceptorBean.setValor("tiporeg", BigDecimal.ZERO);
					perceptorBean.escribirDesarrollo("TIPOREG = 0");
				} else {
					perceptorBean.setValor("tiporeg", perceptorBean
							.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
					perceptorBean.escribirDesarrollo(
							"TIPOREG = " + perceptorBean.getValor("tiporeg"));
					
					// importe is rebuilt from the truncated rate, so it can fall slightly below
					// importea + increbasemin, and increimporte is refreshed for the test that
					// follows.
					perceptorBean.setValor("importe", retrib.subtract(percibido)
							.multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2)
							.add(perceptorBean.getValorAsBigDecimal("retenido")));
					perceptorBean.escribirDesarrollo(
							"IMPORTE = [( " + retrib + " - " + percibido + ") * "
									+ perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100  + "
									+ perceptorBean.getValorAsBigDecimal("retenido") + " = "
									+ perceptorBean.getValor("importe") + " = " + perceptorBean.getValor("importe"));
					increimporte = perceptorBean.getValorAsBigDecimal(
							"importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
					perceptorBean.escribirDesarrollo("INCREIMPORTE = " + perceptorBean.getValorAsBigDecimal("importe") + " - " +  perceptorBean.getValorAsBigDecimal("importea") + " = " + increimporte);
				
				}    
				//Si el incremento de importe sigue siendo mayor que el de la base mínima y TIPOREG sigue siendo >0 se recalcula y trunca TIPOREG
				if(increimporte.compareTo(increbasemin)>0
						&& perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO)>0){
					perceptorBean.setValor("tiporeg", ((perceptorBean.getValorAsBigDecimal("importea").add(increbasemin))
							.subtract(perceptorBean.getValorAsBigDecimal("retenido"))).divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2) );
					perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importea") + " + "
					+ increbasemin + " - " +  perceptorBean.getValorAsBigDecimal("retenido") + ") / (" + perceptorBean.getValorAsBigDecimal("retrib") + " - " + percibido + ")] * 100 = " + perceptorBean.getValor("tiporeg"));
					perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
					perceptorBean.escribirDesarrollo("TIPOREG = TRUNCAR (TIPOREG) = " + perceptorBean.getValor("tiporeg"));
				}
				}
			
			}
			
			increimporte = null;
			increbasemin = null;
			diferencia = null;

			// After tiporeg was lowered, only the contract minimums are applied again, not the
			// caps, and importe is rebuilt from the final rate.
			if (revisar) {
				if (ceumeli) {
					if (situper == 1 && contrato == 3
							&& perceptorBean.getValorAsBigDecimal("tiporeg")
									.compareTo(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA) < 0) {
						perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA);
						perceptorBean.escribirDesarrollo("TIPOREG = 6,00");
					} else if (situper == 1 && contrato == 2
							&& perceptorBean.getValorAsBigDecimal("tiporeg")
									.compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA) < 0) {
						perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA);
						perceptorBean.escribirDesarrollo("TIPOREG = 0,80");
					}
				} else {
					if (situper == 1 && contrato == 3
							&& perceptorBean.getValorAsBigDecimal("tiporeg")
									.compareTo(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES) < 0) {
						perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES);
						perceptorBean.escribirDesarrollo("TIPOREG = 15");
					} else if (situper == 1 && contrato == 2
							&& perceptorBean.getValorAsBigDecimal("tiporeg")
									.compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS) < 0) {
						perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS);
						perceptorBean.escribirDesarrollo("TIPOREG = 2");

					}

				}
				perceptorBean.setValor("importe", retrib.subtract(percibido)
						.multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2)
						.add(perceptorBean.getValorAsBigDecimal("retenido")));
				perceptorBean.escribirDesarrollo("IMPORTE = {[ ( " + perceptorBean.getValorAsBigDecimal("retrib") + " - "
						+ perceptorBean.getValorAsBigDecimal("percibido") + ") * "
						+ perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100 } + "
						+ perceptorBean.getValorAsBigDecimal("retenido") + " = "
						+ perceptorBean.getValor("importe"));
			}
			// Rounds importe half up to cents on the causes-1-to-4 path, where the rebuilds can
			// leave more decimals.
			perceptorBean.setValor("importe",perceptorBean.getValorAsBigDecimal("importe").setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		// Cálculo importe acaba
		
	}

	
	

	/**
	 * Yearly amount without regularization: retrib × tipo / 100 rounded half up, e.g. 30000 ×
	 * 10.37 / 100 = 3111.00; regularizacion may overwrite it afterwards.
	 */
	private void importeAnualRetencionesIngresosACuenta( PerceptorBean perceptorBean) {
		perceptorBean.setValor("importe", 
				(perceptorBean.getValorAsBigDecimal("retrib").multiply(perceptorBean.getValorAsBigDecimal("tipo")).movePointLeft(2)).
				setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR1((" + " " + perceptorBean.getValorAsBigDecimal("retrib") 
			+ " * " + perceptorBean.getValorAsBigDecimal("tipo") + ") / 100 = " + perceptorBean.getValor("importe"));
	}

	/**
	 * tipo is diferenciapositiva as a share of retrib, truncated to two decimals: 3111.45 / 30000
	 * = 0.103715 → 10.3715 → 10.37; a zero retrib makes the division throw. The contract minimums
	 * then raise tipo through max for situper 1, using the ceumeli values when that flag is set;
	 * they apply even when cuota was zeroed.
	 */
	private void tipoDeRetencionAplicable(PerceptorBean perceptorBean) {
		perceptorBean.setValor("tipo",
				perceptorBean.getValorAsBigDecimal("diferenciapositiva").divide(perceptorBean.getValorAsBigDecimal("retrib"),10,
				BigDecimal.ROUND_HALF_UP).movePointRight(2).setScale(2,BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo("TIPO = TRUNCAR((" + " " + perceptorBean.getValorAsBigDecimal("diferenciapositiva") + " / " + perceptorBean.getValorAsBigDecimal("retrib") + ") * 100) = " + perceptorBean.getValor("tipo")); 
	
		int situper = (Integer)perceptorBean.getValor("situper");
		int contrato = (Integer)perceptorBean.getValor("contrato");
		
		if((Boolean) perceptorBean.getValor("ceumeli")) {
			if(situper==1&&contrato==3){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				perceptorBean.escribirDesarrollo("TIPO = 6,00");
			}else if(situper==1&&contrato==2){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
				perceptorBean.escribirDesarrollo("TIPO = 0,80");
			}
		}else{
			if(situper==1&&contrato==3){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
				perceptorBean.escribirDesarrollo("TIPO = 15,00");
			}else if(situper==1&&contrato==2){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
				perceptorBean.escribirDesarrollo("TIPO = 2,00");
			}
		}
	}

	/**
	 * minopago is 2% of retrib only for presviv with retrib below 33007.20, truncated to cents:
	 * 25123.45 gives 502.469, stored as 502.46. diferenciapositiva is cuota, or 0.40 of it with
	 * ceumeli, minus minopago, floored at zero.
	 */
	private void aplicacionReduccionPagoPrestamos(PerceptorBean perceptorBean) {
		if(perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_33007_CON_20)<0 
				&& (Boolean)perceptorBean.getValor("presviv")){
			perceptorBean.setValor("minopago",perceptorBean.getValorAsBigDecimal("retrib").multiply(CERODOS));
			perceptorBean.escribirDesarrollo("MINOPAGO = 2,00% * " + perceptorBean.getValorAsBigDecimal("retrib") 
			+ " = " + perceptorBean.getValor("minopago"));
		}else{
			perceptorBean.setValor("minopago",BigDecimal.ZERO.setScale(2,BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");
		}
		perceptorBean.setValor("minopago",perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo("MINOPAGO = TRUNCAR (MINOPAGO) = " + perceptorBean.getValor("minopago"));
		
		if((Boolean) perceptorBean.getValor("ceumeli")){
			perceptorBean.setValor("diferenciapositiva",
					perceptorBean.getValorAsBigDecimal("cuota").multiply(BD040).subtract(perceptorBean.getValorAsBigDecimal("minopago")));
			perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = (" + perceptorBean.getValorAsBigDecimal("cuota") + " * 0.40) - " 
			+ perceptorBean.getValorAsBigDecimal("minopago") + " = " + perceptorBean.getValor("diferenciapositiva"));
		}else{
			perceptorBean.setValor("diferenciapositiva", perceptorBean.getValorAsBigDecimal("cuota").subtract(perceptorBean.getValorAsBigDecimal("minopago")));
			perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = " + perceptorBean.getValorAsBigDecimal("cuota") + " - " 
					+ perceptorBean.getValorAsBigDecimal("minopago") + " = " + perceptorBean.getValor("diferenciapositiva"));
		}
		//DIFERENCIAPOSITIVA no puede ser negativa
		if (perceptorBean.getValorAsBigDecimal("diferenciapositiva").compareTo(BigDecimal.ZERO) < 0) {
			perceptorBean.setValor("diferenciapositiva", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("DIFERENCIAPOSITIVA = 0,00 ");
		}
	}

	/**
	 * ceumeli requires both resiceme and renceme; it is written here and read by the later steps
	 * and by regularizacion. cuotacm is half of cuota; divide without a scale is exact here, since
	 * halving a decimal always terminates.
	 */
	private void tipoPrevioRetencion(PerceptorBean perceptorBean) {
			perceptorBean.setValor("ceumeli",
				(Boolean)perceptorBean.getValor("resiceme") &&
				(Boolean)perceptorBean.getValor("renceme"));
		if((Boolean) perceptorBean.getValor("ceumeli")){//Reducción por obtención de rendimientos de Ceuta y Melilla
			perceptorBean.setValor("cuotacm", perceptorBean.getValorAsBigDecimal("cuota").divide(BD2));	
		}else{
			perceptorBean.setValor("cuotacm",
				BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP ));
		}
	}

	/**
	 * rendimientosExentosDeRetencion sets exentos first; exempt pay gets a cuota and tipo of 0.00,
	 * otherwise the scale computation runs.
	 */
	private void cuotaDeRetencion(PerceptorBean perceptorBean) {
		
		rendimientosExentosDeRetencion(perceptorBean);
		
		if((Boolean) perceptorBean.getValor("exentos")){
			perceptorBean.setValor("cuota",
				BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("tipo",
					BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP ));
			perceptorBean.escribirDesarrollo("CUOTA = 0,00 ");
			perceptorBean.escribirDesarrollo("TIPO = 0,00");
		}else{
			rendimientosSujetosARetencion(perceptorBean);
		}
	}

	/**
	 * cuota is escala(base) minus escala(minperfa), floored at zero: base 26000 gives 4225.50 +
	 * 5800 × 0.30 = 5965.50, minperfa 5550 gives 1054.50, so cuota is 4911.00. For retrib up to
	 * 35200 it is then capped by limite.
	 */
	private void rendimientosSujetosARetencion(PerceptorBean perceptorBean) {
		BigDecimal base1 = BigDecimal.ZERO;
		BigDecimal base2 = BigDecimal.ZERO;
		BigDecimal cuota1_1 = BigDecimal.ZERO;
		BigDecimal cuota1_2 = BigDecimal.ZERO;
		BigDecimal limite = BigDecimal.ZERO;

		// With anualidades below base, base is split and each part goes through escala separately,
		// which taxes them in lower brackets: base 26000 and anualidades 6000 give escala(20000)
		// 4177.50 plus escala(6000) 1140, so cuota1 is 5317.50.
		if (perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0
				&& perceptorBean.getValorAsBigDecimal("base")
						.subtract(perceptorBean.getValorAsBigDecimal("anualidades"))
						.compareTo(BigDecimal.ZERO) > 0) {
			base1 = perceptorBean.getValorAsBigDecimal("base")
					.subtract(perceptorBean.getValorAsBigDecimal("anualidades"));
			base2 = perceptorBean.getValorAsBigDecimal("anualidades");
			cuota1_1 = escala(base1,perceptorBean);
			cuota1_2 = escala(base2,perceptorBean);

			perceptorBean.setValor("cuota1", cuota1_1.add(cuota1_2));
			perceptorBean.escribirDesarrollo("CUOTA1 = " + cuota1_1 + " + " + cuota1_2 + " = " + perceptorBean.getValor("cuota1"));
		} else {
			perceptorBean.setValor("cuota1", escala(perceptorBean.getValorAsBigDecimal("base"),perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA1 = ESCALA (" + perceptorBean.getValorAsBigDecimal("base") + ") = " + perceptorBean.getValor("cuota1"));
		}

		// The same split condition adds 1980 to minperfa: 5550 + 1980 = 7530 gives cuota2 7530 ×
		// 0.19 = 1430.70, so the example's cuota is 3886.80.
		if (perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0
				&& perceptorBean.getValorAsBigDecimal("base")
						.subtract(perceptorBean.getValorAsBigDecimal("anualidades"))
						.compareTo(BigDecimal.ZERO) > 0) {
			perceptorBean.setValor("cuota2", escala(perceptorBean.getValorAsBigDecimal("minperfa").add(BD1980),perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA 2 = ESCALA (" + perceptorBean.getValorAsBigDecimal("minperfa") + " + 1980) = " + perceptorBean.getValor("cuota2"));
		} else {
			perceptorBean.setValor("cuota2", escala(perceptorBean.getValorAsBigDecimal("minperfa"),perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA2 = ESCALA (" + perceptorBean.getValorAsBigDecimal("minperfa") + ") = " + perceptorBean.getValor("cuota2"));
		}

		// cuota is never negative: when cuota2 reaches cuota1, as with a base below minperfa, it
		// is set to 0.00.
		if (perceptorBean.getValorAsBigDecimal("cuota1")
				.compareTo(perceptorBean.getValorAsBigDecimal("cuota2")) > 0) {
			perceptorBean.setValor("cuota", perceptorBean.getValorAsBigDecimal("cuota1")
					.subtract(perceptorBean.getValorAsBigDecimal("cuota2")));
			perceptorBean.escribirDesarrollo("CUOTA = " + perceptorBean.getValorAsBigDecimal("cuota1") + " - " + perceptorBean.getValorAsBigDecimal("cuota2") + " = " + perceptorBean.getValor("cuota"));
		} else {
			perceptorBean.setValor("cuota", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("CUOTA = 0,00");
		}
		
		// Comprueba que la cuota tiene límite en los trabajadores de bajos rendimientos anuales
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		// limite = (retrib − threshold − pension − desem) × 0.43, with the threshold chosen by
		// situfam and numdes: situfam 3, numdes 0, retrib 20000 give (20000 − 15000) × 0.43 =
		// 2150, so a cuota of 2500 becomes 2150. Combinations without a threshold, such as situfam
		// 1 with numdes 0, leave limite at 0.
		if (retrib.compareTo(LIMITE_35200) <= 0) {
			
			Integer situfam = (Integer) perceptorBean.getValor("situfam");
			Integer numdes = (Integer) perceptorBean.getValor("numdes");
			BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
			BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");
			if (situfam.intValue() == 1) {
				if (numdes.intValue() == 1) {
					limite = retrib.subtract(BD17270.add(pension).add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo(
							"LIMITE = [" + retrib + " - (17.270,00 + " + perceptorBean.getValorAsBigDecimal("pension")
									+ " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				} else if (numdes.intValue() > 1) {
					limite = retrib.subtract(BD18617.add(pension).add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo(
							"LIMITE = [" + retrib + " - (18.617,00 + " + perceptorBean.getValorAsBigDecimal("pension")
									+ " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
			} else if (situfam.intValue() == 2) {
				if (numdes.intValue() == 0) {
					limite = retrib.subtract(BD16696.add(pension).add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo(
							"LIMITE = [" + retrib + " - (16.696,00 + " + perceptorBean.getValorAsBigDecimal("pension")
									+ " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				} else if (numdes.intValue() == 1) {
					limite = retrib.subtract(BD17894.add(pension).add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo(
							"LIMITE = [" + retrib + " - (17.894,00 + " + perceptorBean.getValorAsBigDecimal("pension")
									+ " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				} else if (numdes.intValue() > 1) {
					limite = retrib.subtract(BD19241.add(pension).add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo(
							"LIMITE = [" + retrib + " - (19.241,00 + " + perceptorBean.getValorAsBigDecimal("pension")
									+ " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
			} else if (situfam.intValue() == 3) {
				if (numdes.intValue() == 0) {
					limite = retrib.subtract(BD15000.add(pension).add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo(
							"LIMITE = [" + retrib + " - (15.000,00 + " + perceptorBean.getValorAsBigDecimal("pension")
									+ " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				} else if (numdes.intValue() == 1) {
					limite = retrib.subtract(BD15599.add(pension).add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo(
							"LIMITE = [" + retrib + " - (15.599,00 + " + perceptorBean.getValorAsBigDecimal("pension")
									+ " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				} else if (numdes.intValue() > 1) {
					limite = retrib.subtract(BD16272.add(pension).add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo(
							"LIMITE = [" + retrib + " - (16.272,00 + " + perceptorBean.getValorAsBigDecimal("pension")
									+ " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
			}
			// The cap applies only when cuota exceeds a positive limite, so a retrib below the
			// threshold, which yields a negative limite, leaves cuota unchanged.
			if (perceptorBean.getValorAsBigDecimal("cuota").compareTo(limite) > 0
					&& limite.compareTo(BigDecimal.ZERO) > 0) {
				perceptorBean.setValor("cuota", limite);
				perceptorBean.escribirDesarrollo("CUOTA = " + limite);
			}
		}
		base1 = null;
		base2 = null;
		cuota1_1 = null;
		cuota1_2 = null;
		limite = null;
	}

	/**
	 * Progressive scale; each limit belongs to the higher bracket because the tests are strictly
	 * below: 12450 itself gives 2365.50 + 0 × 0.24 = 2365.50, the same as 12450 × 0.19. A zero
	 * amount gives zero and a negative one a negative result. Each call also passes its formula
	 * text to escribirDesarrollo.
	 */
	private BigDecimal escala(BigDecimal blt,PerceptorBean perceptroBean) {
		BigDecimal cuota = null;
		if(blt.compareTo(BD12450)<0){
			cuota = blt.multiply(BD019);
			perceptroBean.escribirDesarrollo("CUOTA = " + blt + " * 0.19 = " + cuota);
		}else if(blt.compareTo(BD20200)<0){
			cuota = BD236550.add(blt.subtract(BD12450).multiply(BD024));
			perceptroBean.escribirDesarrollo("CUOTA = 2365.50"  + " + (" + blt + " - 12450.00 * 0.24) = " + cuota);
		}else if(blt.compareTo(BD35200)<0){
			cuota = BD42255.add(blt.subtract(BD20200).multiply(BD030));
			perceptroBean.escribirDesarrollo("CUOTA = 4225.50" + " + (" + blt + " - 20200.00 * 0.30) = " + cuota);
		}else if(blt.compareTo(BD60000)<0){
			cuota = BD872550.add(blt.subtract(BD35200).multiply(BD037));
			perceptroBean.escribirDesarrollo("CUOTA = 8725.50" + " + (" + blt + " - 35200.00 * 0.37) = " + cuota);
		}else if(blt.compareTo(BD300000)<0){
			cuota = BD1790150.add(blt.subtract(BD60000).multiply(BD045));
			perceptroBean.escribirDesarrollo("CUOTA = 17901.50" + " + (" + blt + " - 60000.00 * 0.45) = " + cuota);
		}else{
			cuota = BD12590150.add(blt.subtract(BD300000).multiply(BD047));
			perceptroBean.escribirDesarrollo("CUOTA = 125901.50" + " + (" + blt + " - 300000.00 * 0.47) = " + cuota);
		}
		return cuota;
	}

	/**
	 * exentos defaults to false and becomes true when retrib is at most the situfam/numdes
	 * threshold plus pension and desem; the outer test uses 19241, the largest threshold. situfam
	 * 2 with one descendant: retrib 17894.00 is exempt, 17894.01 is not, and with pension 600 the
	 * limit is 18494. situfam 1 with no descendants is never exempt.
	 */
	private void rendimientosExentosDeRetencion(PerceptorBean perceptorBean) {
		perceptorBean.setValor("exentos", false);

		BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
		BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");

		if (retrib.compareTo(BD19241.add(pension).add(desem)) <= 0) {
			Integer situfam = (Integer) perceptorBean.getValor("situfam");
			Integer numdes = (Integer) perceptorBean.getValor("numdes");
			// situación familiar...
			if (situfam.intValue() == 1) {
				// ...situación familiar 1; número de descendientes.
				if (numdes.intValue() == 1) {
					if (retrib.compareTo(BD17270.add(pension).add(desem)) <= 0) {
						perceptorBean.setValor("exentos", true);
						perceptorBean.escribirDesarrollo("EXENTOS = S");
					}
				} else if (numdes.intValue() > 1) {
					if (retrib.compareTo(BD18617.add(pension).add(desem)) <= 0) {
						perceptorBean.setValor("exentos", true);
						perceptorBean.escribirDesarrollo("EXENTOS = S");
					}
				}
			} else if (situfam.intValue() == 2) {
				// ...situación familiar 2; número de descendientes.
				if (numdes.intValue() == 0) {
					if (retrib.compareTo(BD16696.add(pension).add(desem)) <= 0) {
						perceptorBean.setValor("exentos", true);
						perceptorBean.escribirDesarrollo("EXENTOS = S");
					}
				} else if (numdes.intValue() == 1) {
					if (retrib.compareTo(BD17894.add(pension).add(desem)) <= 0) {
						perceptorBean.setValor("exentos", true);
						perceptorBean.escribirDesarrollo("EXENTOS = S");
					}
				} else if (numdes.intValue() > 1) {
					if (retrib.compareTo(BD19241.add(pension).add(desem)) <= 0) {
						perceptorBean.setValor("exentos", true);
						perceptorBean.escribirDesarrollo("EXENTOS = S");
					}
				}
			} else if (situfam.intValue() == 3) {
				// ...situación familiar 3; número de descendientes.
				if (numdes.intValue() == 0) {
					if (retrib.compareTo(BD15000.add(pension).add(desem)) <= 0) {
						perceptorBean.setValor("exentos", true);
						perceptorBean.escribirDesarrollo("EXENTOS = S");
					}
				} else if (numdes.intValue() == 1) {
					if (retrib.compareTo(BD15599.add(pension).add(desem)) <= 0) {
						perceptorBean.setValor("exentos", true);
						perceptorBean.escribirDesarrollo("EXENTOS = S");
					}
				} else if (numdes.intValue() > 1) {
					if (retrib.compareTo(BD16272.add(pension).add(desem)) <= 0) {
						perceptorBean.setValor("exentos", true);
						perceptorBean.escribirDesarrollo("EXENTOS = S");
					}
				}
			}
		}

	}
	
	/**
	 * redu sums pension, hijos, desem and conyuge; base is rntredu minus redu, or 0.00 when redu
	 * is at least rntredu.
	 */
	private void baseParaCalcularElTipoDeretencion(PerceptorBean perceptorBean) {
		perceptorBean.setValor("redu", perceptorBean.getValorAsBigDecimal("pension").add(
				perceptorBean.getValorAsBigDecimal("hijos")).add(perceptorBean.getValorAsBigDecimal("desem"))
				.add(perceptorBean.getValorAsBigDecimal("conyuge")));
		perceptorBean.escribirDesarrollo("REDU = " + perceptorBean.getValorAsBigDecimal("pension") + " + " 
				+ perceptorBean.getValorAsBigDecimal("hijos") + " + " 
				+ perceptorBean.getValorAsBigDecimal("desem") + " + " 
				+ perceptorBean.getValorAsBigDecimal("conyuge")  + " = " + perceptorBean.getValor("redu"));
		// rntredu 26000 with pension 600 and desem 1200 gives redu 1800 and base 24200.
		if(perceptorBean.getValorAsBigDecimal("rntredu").compareTo(perceptorBean.getValorAsBigDecimal("redu"))>0){
			perceptorBean.setValor("base",perceptorBean.getValorAsBigDecimal("rntredu").subtract(perceptorBean.getValorAsBigDecimal("redu")));
			perceptorBean.escribirDesarrollo("BASE = " + perceptorBean.getValorAsBigDecimal("rntredu") + " - " 
			+ perceptorBean.getValorAsBigDecimal("redu") + " = " + perceptorBean.getValor("base"));
		}else{
			perceptorBean.setValor("base", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("BASE = 0,00");
		}
		
	}

	/**
	 * Each helper writes its part first, so minperfa = mincon + mindes + minas + mindis sums
	 * values from this same call.
	 */
	private void minimoPersonalYFamiliar(PerceptorBean perceptorBean) {
		minimoDelContribuyente(perceptorBean);
		minimoPorDescendientesMenor25AniosODiscapacitados(perceptorBean);
		minimoPorAscendientesMayor65AniosODiscapacitados(perceptorBean);
		minimoPorDiscapacidad(perceptorBean);
		perceptorBean.setValor("minperfa", perceptorBean.getValorAsBigDecimal("mincon")
				.add(perceptorBean.getValorAsBigDecimal("mindes")).add(perceptorBean.getValorAsBigDecimal("minas")).add(perceptorBean.getValorAsBigDecimal("mindis")));
	}

	/**
	 * mindis adds the perceptor's own disability amount mindisc and the family amount mdisdeas.
	 */
	private void minimoPorDiscapacidad(PerceptorBean perceptorBean) {
		minimoPorDiscapacidadDelContribuyente(perceptorBean);
		minimoPordiscapacidadDeDescendientesYAscendientes(perceptorBean);
		perceptorBean.setValor("mindis", perceptorBean.getValorAsBigDecimal("mindisc")
				.add(perceptorBean.getValorAsBigDecimal("mdisdeas")));
	}

	/**
	 * Descendants are read by index from descendientesOrdenados, sized by the descendientes list,
	 * so the sorted copy from validar must exist with the same length. Grade 1 adds 3000 and grade
	 * 2 adds 9000, scaled by UNO or UNMEDIO per isPorEntero; grade 2, or grade 1 with
	 * isMovilidadReducida, adds 3000 assistance.
	 */
	private void minimoPordiscapacidadDeDescendientesYAscendientes(PerceptorBean perceptorBean) {
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		int tamDesc = descendientes.size();
		descendientes = null;
		DescendienteBean d;
		int disca;
		BigDecimal disDes = BigDecimal.ZERO, asisDesc=BigDecimal.ZERO, porEntero;

		for (int i = 0; i < tamDesc; i++) {
			d =  (DescendienteBean) perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);
			porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			disca = d.getDiscapacidad();
			if (disca == 1) {
				disDes = disDes.add(BD3000.multiply(porEntero));
			} else if (disca == 2) {
				disDes = disDes.add(BD9000.multiply(porEntero));
			}
			if (disca == 2
					|| (disca == 1 && d.isMovilidadReducida())) {
				asisDesc = asisDesc.add(BD3000.multiply(porEntero));
			}
			d = null;
			porEntero= null;
		}
		// Sums stay unrounded in the loop and are rounded half up to cents once when stored.
		perceptorBean.setValor("disdes", disDes.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("asisdes", asisDesc.setScale(2, BigDecimal.ROUND_HALF_UP));
		disDes = null;
		asisDesc = null;

		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		int tamAsc = ascendientes.size();
		AscendienteBean a;
		BigDecimal disAsc = BigDecimal.ZERO, asisAsc = BigDecimal.ZERO, convivencia;

		// Ascendant amounts are divided by convivencia instead: grade 2 with convivencia 2 gives
		// 9000 / 2 + 3000 / 2 = 6000. A convivencia of 0 makes the division throw.
		for (int i = 0; i < tamAsc; i++) {
			a = ascendientes.get(i);
			convivencia = new BigDecimal(a.getConvivencia().intValue());
			disca = a.getDiscapacidad();
			if (disca == 1) {
				disAsc = disAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			} else if (disca == 2) {
				disAsc = disAsc.add(BD9000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			if (disca == 2
					|| (disca == 1 && a.isMovilidadReducida())) {
				asisAsc = asisAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			a = null;
			convivencia = null;
		}
		ascendientes = null;
		perceptorBean.setValor("disas", (disAsc.setScale(2, BigDecimal.ROUND_HALF_UP)));
		perceptorBean.setValor("asisas", (asisAsc.setScale(2, BigDecimal.ROUND_HALF_UP)));
		// mdisdeas sums the four rounded parts.
		perceptorBean.setValor("mdisdeas", perceptorBean.getValorAsBigDecimal("disdes")
				.add(perceptorBean.getValorAsBigDecimal("disas")).add(perceptorBean.getValorAsBigDecimal("asisdes"))
				.add(perceptorBean.getValorAsBigDecimal("asisas")));
		disAsc = null;
		asisAsc = null;
	}

	/**
	 * disper is 9000 for discaper 2, 3000 for 1 and 0.00 otherwise; asisper is 3000 for discaper 2
	 * or discaper 1 with movilper. setScale(2, 4) uses rounding mode 4, which is ROUND_HALF_UP.
	 */
	private void minimoPorDiscapacidadDelContribuyente(PerceptorBean perceptorBean) {
		Integer discaper = (Integer) perceptorBean.getValor("discaper");
		if (discaper == 2) {
			perceptorBean.setValor("disper", BD9000);
		} else if (discaper == 1) {
			perceptorBean.setValor("disper", BD3000);
		} else {
			perceptorBean.setValor("disper", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}

		if (discaper == 2
				|| (discaper == 1 && (Boolean) perceptorBean.getValor("movilper"))) {
			perceptorBean.setValor("asisper", BD3000);
		} else {
			perceptorBean.setValor("asisper", (BigDecimal.ZERO.setScale(2, 4)));

		}
		perceptorBean.setValor("mindisc",
				perceptorBean.getValorAsBigDecimal("disper").add(perceptorBean.getValorAsBigDecimal("asisper")));

	}

	/**
	 * Every listed ascendant adds 1150 / convivencia to as65 with no age test here (R9023 in
	 * validar covers those under 65 without disability); those older than 74 also add 1400 /
	 * convivencia to as75. Born 1945 with convivencia 2 gives 575 + 700 = 1275. A null list counts
	 * as empty.
	 */
	private void minimoPorAscendientesMayor65AniosODiscapacitados(PerceptorBean perceptorBean) {
		BigDecimal as65 = BigDecimal.ZERO, as75 = BigDecimal.ZERO, convivencia;
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		if(ascendientes==null){
			ascendientes = new ArrayList<AscendienteBean>();
		}
		int nD = ascendientes.size();
		AscendienteBean a;
		int anioAsc, edadAs;
		for (int i = 0; i < nD; i++) {
			a = ascendientes.get(i);
			convivencia = new BigDecimal(a.getConvivencia().intValue());
			as65 = as65.add(BD1150.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			anioAsc = a.getAnioNacimiento();
			edadAs = 2023 - anioAsc;
			if (edadAs > 74) {
				as75 = as75.add(BD1400.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			a = null;
			convivencia = null;
		}
		ascendientes = null;
		perceptorBean.setValor("as65", as65.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("as75", as75.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("minas", perceptorBean.getValorAsBigDecimal("as65").add(perceptorBean.getValorAsBigDecimal("as75")));
		as65 = null;
		as75 = null;
	}

	/**
	 * Uses position in the birth-year-sorted list, oldest first: 2400, 2700, 4000, then 4500 for
	 * each further one, times UNO or UNMEDIO. Born after 2020, or adopted after 2020 with adoption
	 * not before birth, adds 2800 more. Three full descendants born 2010, 2015 and 2022 give 9100
	 * plus 2800, so mindes is 11900.
	 */
	private void minimoPorDescendientesMenor25AniosODiscapacitados(PerceptorBean perceptorBean) {
		
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		if(descendientes==null){
			descendientes = new ArrayList<DescendienteBean>();
		}
		int tamDesc = descendientes.size();
		descendientes = null;
		BigDecimal mindesg = BigDecimal.ZERO,  mindes3 = BigDecimal.ZERO;
		DescendienteBean d;
		int anioDesc,anioAdop; 
		BigDecimal porEntero;

		for (int i = 0; i < tamDesc; i++) {
			d =  (DescendienteBean) perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);
			anioDesc = d.getAnioNacimiento();
			porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			switch (i) {
			case 0:
				mindesg = mindesg.add(BD2400.multiply(porEntero));
				break;
			case 1:
				mindesg = mindesg.add(BD2700.multiply(porEntero));
				break;
			case 2:
				mindesg = mindesg.add(BD4000.multiply(porEntero));
				break;
			default:
				mindesg = mindesg.add(BD4500.multiply(porEntero));
				break;
			}
			anioAdop = d.getAnioAdopcion();
			if(anioDesc>2020 || (anioAdop>=anioDesc && anioAdop>2020)){
				mindes3 = mindes3.add(BD2800.multiply(porEntero));
			}
			d = null;
			porEntero= null;
		}
		perceptorBean.setValor("mindesg", mindesg.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("mindes3", mindes3.setScale(2, BigDecimal.ROUND_HALF_UP));
		mindesg = null;
		mindes3 = null;

		perceptorBean.setValor("mindes",perceptorBean.getValorAsBigDecimal("mindesg")
				.add(perceptorBean.getValorAsBigDecimal("mindes3")));
	}

	/**
	 * minper 5550, plus 1150 if older than 64 and 1400 if older than 74, against the year 2023:
	 * born 1950 gives age 73, so mincon 6700. The cap of 8100 equals the largest possible sum.
	 */
	private void minimoDelContribuyente(PerceptorBean perceptorBean) {
		perceptorBean.setValor("minper", BD5550);
		long edad = 2023 - ((Integer) perceptorBean.getValor("anoper"));
		if (edad > 64) {
			perceptorBean.setValor("per65", BD1150);
		} else {
			perceptorBean.setValor("per65", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		if (edad > 74) {
			perceptorBean.setValor("per75", BD1400);
		} else {
			perceptorBean.setValor("per75", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		perceptorBean.setValor("mincon", perceptorBean.getValorAsBigDecimal("minper")
				.add(perceptorBean.getValorAsBigDecimal("per65")).add(perceptorBean.getValorAsBigDecimal("per75")));
		perceptorBean.escribirDesarrollo("MINCON = " + perceptorBean.getValorAsBigDecimal("minper") 
				+ " + " + perceptorBean.getValorAsBigDecimal("per65") 
				+ " + " + perceptorBean.getValorAsBigDecimal("per75") 
				+ " = " + perceptorBean.getValor("mincon"));
		if(perceptorBean.getValorAsBigDecimal("mincon").compareTo(BD8100)>0){
			perceptorBean.setValor("mincon", BD8100);
		}
	}

	/**
	 * desem is 1200 only for situper 3.
	 */
	private void reduccionPorSerDesempleado(PerceptorBean perceptorBean) {
		if (((Integer) perceptorBean.getValor("situper")).intValue() == 3) {
			perceptorBean.setValor("desem", BD1200);
		} else {
			perceptorBean.setValor("desem", (BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP)));
		}
	}

	/**
	 * hijos is 600 from three descendants on; numdes comes from validar.
	 */
	private void reduccionMasDe2Descendientes(PerceptorBean perceptorBean) {
		if (((Integer) perceptorBean.getValor("numdes")).intValue() > 2) {
			perceptorBean.setValor("hijos", BD600);
		} else {
			perceptorBean.setValor("hijos", (BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP)));
		}
	}

	/**
	 * pension is 600 only for situper 2.
	 */
	private void reduccionPensionistaDeLaSSOClasesPasivas(PerceptorBean perceptorBean) {
		if (((Integer) perceptorBean.getValor("situper")).intValue() == 2) {
			perceptorBean.setValor("pension", BD600);
		} else {
			perceptorBean.setValor("pension", (BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP)));
		}
	}

	/**
	 * otrosgastos adds gastosgen 2000, incregasmovil 2000 when movil is set, and for situper 1 a
	 * disability increment; it may not exceed retrib − cotizaciones and is zero when that is
	 * negative: retrib 3000, cotizaciones 500 and 4000 of expenses give 2500. gastos is
	 * cotizaciones plus otrosgastos.
	 */
	private void calculosGastosDeducibles(PerceptorBean perceptorBean) {
		// Gastos Generales
		perceptorBean.setValor("gastosgen", BD2000);

		if ((Boolean) perceptorBean.getValor("movil")) {
			perceptorBean.setValor("incregasmovil", BD2000);
		} else {
			perceptorBean.setValor("incregasmovil", BigDecimal.ZERO);
		}

		if (((Integer) perceptorBean.getValor("situper")).intValue() == 1) {
			int discaper = (Integer) perceptorBean.getValor("discaper");
			if (discaper == 2 || (discaper == 1 && (Boolean) perceptorBean.getValor("movilper"))) {
				perceptorBean.setValor("incregasdistra", BD7750);
			} else if (discaper == 1) {
				perceptorBean.setValor("incregasdistra", BD3500);
			} else {
				perceptorBean.setValor("incregasdistra",
						(BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP)));
			}
		} else {
			perceptorBean.setValor("incregasdistra", BigDecimal.ZERO);
		}

		perceptorBean.setValor("otrosgastos", perceptorBean.getValorAsBigDecimal("gastosgen")
				.add(perceptorBean.getValorAsBigDecimal("incregasmovil")).add(perceptorBean.getValorAsBigDecimal("incregasdistra")));
		perceptorBean.escribirDesarrollo("OTROS GASTOS = " + perceptorBean.getValorAsBigDecimal("gastosgen") +  " + " + perceptorBean.getValorAsBigDecimal("incregasmovil") +  " + " + perceptorBean.getValorAsBigDecimal("incregasdistra") + " = " +  perceptorBean.getValor("otrosgastos"));
		BigDecimal valor = perceptorBean.getValorAsBigDecimal("retrib")
				.subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"));
		if(valor.compareTo(BigDecimal.ZERO)<0){
			perceptorBean.setValor("otrosgastos", BigDecimal.ZERO);
			perceptorBean.escribirDesarrollo("OTROS GASTOS = 0");
		}else if(perceptorBean.getValorAsBigDecimal("otrosgastos").compareTo(valor)>0){
			perceptorBean.setValor("otrosgastos", valor);
			perceptorBean.escribirDesarrollo("OTROS GASTOS = " + perceptorBean.getValorAsBigDecimal("retrib") + " - " + perceptorBean.getValorAsBigDecimal("cotizaciones") + " = " + valor);
		}
		perceptorBean.setValor("gastos", perceptorBean.getValorAsBigDecimal("cotizaciones")
				.add(perceptorBean.getValorAsBigDecimal("otrosgastos")));
		perceptorBean.escribirDesarrollo("GASTOS = " + perceptorBean.getValorAsBigDecimal("cotizaciones") + " + " + perceptorBean.getValorAsBigDecimal("otrosgastos") + " = " + perceptorBean.getValor("gastos"));
	}

	/**
	 * rnt is retrib less irregular1, irregular2 and cotizaciones, floored at zero.
	 */
	private void rendimientoNetoTrabajo(PerceptorBean perceptorBean) {
		perceptorBean.setValor("rnt", (BigDecimal.ZERO.max(
				perceptorBean.getValorAsBigDecimal("retrib").subtract(perceptorBean.getValorAsBigDecimal("irregular1"))
						.subtract(perceptorBean.getValorAsBigDecimal("irregular2")).subtract(perceptorBean.getValorAsBigDecimal("cotizaciones")))));
		perceptorBean.escribirDesarrollo("RNT = " + perceptorBean.getValorAsBigDecimal("retrib") + " - " +
				perceptorBean.getValorAsBigDecimal("irregular1") + " - " + 
				perceptorBean.getValorAsBigDecimal("irregular2") + " - " + 
				perceptorBean.getValorAsBigDecimal("cotizaciones") + " = " + 
				perceptorBean.getValor("rnt"));
	}

	private void reduccionPorObtencionDeRendimientosDelTrabajo(PerceptorBean perceptorBean) {
		reduccionDeCaracterGeneral(perceptorBean);
	}

	/**
	 * red20 is 6498 up to rnt 14047.50, then 6498 − 1.14 × (rnt − 14047.50) rounded half up, and 0
	 * above 19747.50: rnt 16000 gives 6498 − 2225.85 = 4272.15.
	 */
	private void reduccionDeCaracterGeneral(PerceptorBean perceptorBean) {
		if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD1404750) <= 0) {
			perceptorBean.setValor("red20", BD6498);
			perceptorBean.escribirDesarrollo("RED20 = 6.498,00");
		} else if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD1974750) <= 0) {
			BigDecimal red20 = BD6498.subtract( BD114.multiply(perceptorBean.getValorAsBigDecimal("rnt").subtract(BD1404750)));									
			perceptorBean.setValor("red20",red20.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("RED20 = 6.498" + " - [1,14 * (" + perceptorBean.getValorAsBigDecimal("rnt") + " - 14.047,50)] = " + perceptorBean.getValor("red20"));
		} else {
			perceptorBean.setValor("red20", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
			perceptorBean.escribirDesarrollo("RED20 = 0");
		}
	}

	/**
	 * rntredu is rnt less otrosgastos and red20, floored at zero by a second write after the raw
	 * difference.
	 */
	private void rendimientoNetoReducido(PerceptorBean perceptorBean) {
		perceptorBean.setValor("rntredu",
				perceptorBean.getValorAsBigDecimal("rnt").subtract(perceptorBean.getValorAsBigDecimal("otrosgastos"))
						.subtract(perceptorBean.getValorAsBigDecimal("red20")));
		perceptorBean.setValor("rntredu", (perceptorBean.getValorAsBigDecimal("rntredu").max(BigDecimal.ZERO)));
		perceptorBean.escribirDesarrollo("RNTREDU = " + perceptorBean.getValorAsBigDecimal("rnt") 
				+ " - " + perceptorBean.getValorAsBigDecimal("otrosgastos") 
				+ " - " + perceptorBean.getValorAsBigDecimal("red20")
				+ " = " + perceptorBean.getValor("rntredu"));
	}

	@Override
	public PerceptorBean createPerceptorBean() {
		return new PerceptorBeanImpl();
	}

	
	
	/**
	 * Returns a read-only view of the bean's error list; the view is not a copy, so later changes
	 * to that list show through it.
	 */
	@Override
	public List<ErrorValidacionBean> getErrores(PerceptorBean perceptorBean) {
		return Collections.unmodifiableList(perceptorBean.getErr());
	}
	
	
	/**
	 * Sorts the descendants and counts them into the numdes keys, with age as 2023 minus birth
	 * year. numdes counts all; numdes325 those at least 3, adopted no later than 2020, and under
	 * 25 or disabled; numdes3 those under 3 or adopted after 2020. A 30-year-old without
	 * disability lands in neither. The "en" counts keep only those with isPorEntero.
	 */
	private void calculoYComputoDeDescendientes(PerceptorBean perceptorBean){
		int numDesc=0, numDes3=0, numDes325=0, numDes3En=0, numDes325En=0, numDesMas3=0, numDesMas3En=0,numDes3365=0, numDes3365En=0,
				numDescMov = 0, numDes65=0, numDes65En=0, numDescMovEn=0;

		ordenarDescendientes(perceptorBean);

		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);
		String comhijo1="",comhijo2="",comhijo3="";

		int nD = descendientesOrdenados.size();

		//Cálculo
		DescendienteBean descendiente;
		int anioDesc, anioAdop, edadDesc, discapacidad;
		BigDecimal porEntero;
		for(int i=0; i<nD; i++){
			descendiente = descendientesOrdenados.get(i);
			anioDesc = descendiente.getAnioNacimiento();
			edadDesc = 2023 - anioDesc;
			anioAdop = descendiente.getAnioAdopcion();
			porEntero = descendiente.isPorEntero()? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			discapacidad = descendiente.getDiscapacidad();
			++numDesc;
			
			// Born 2022 gives age 1 and counts in numdes3; born 2010 but adopted 2021 also counts
			// there, because the adoption year exceeds 2020.
			if(edadDesc>=3 && anioAdop<=2020) {
				if((edadDesc>=3 && edadDesc<25) || (edadDesc>=25 && discapacidad!=0)) {	
					++numDes325;
					if(porEntero.compareTo(PerceptorBeanTipos.UNO)==0) { 
						++numDes325En;
					}
				}
			}else {
				++numDes3;
				if(porEntero.compareTo(PerceptorBeanTipos.UNO)==0) {
					++numDes3En;
				}
			}
				
			//Para Orden descendiente
			switch(numDesc){
				// numDesc is already incremented, so case 1 is the first sorted, oldest,
				// descendant; comhijo1 to comhijo3 store labels for the first three, and
				// descendants from the fourth on only add to numdesmas3.
				case 1:
					comhijo1 = porEntero.compareTo(PerceptorBeanTipos.UNO)==0? POR_ENTERO : POR_MITAD;
					break;
				case 2:
					comhijo2 = porEntero.compareTo(PerceptorBeanTipos.UNO)==0? POR_ENTERO : POR_MITAD;
					break;
				case 3:
					comhijo3 = porEntero.compareTo(PerceptorBeanTipos.UNO)==0? POR_ENTERO : POR_MITAD;
					break;
				default:
					++numDesMas3;
					if(porEntero.compareTo(PerceptorBeanTipos.UNO)==0) {
						++numDesMas3En;
					}
					break;
			}
			
			// Grade 1 counts in numdes3365 and, with reduced mobility, in numdesmov; grade 2
			// counts in numdes65.
			if(discapacidad == 1){
				++numDes3365;
				if(descendiente.isMovilidadReducida()){
					numDescMov++;
				}
				if(porEntero.compareTo(PerceptorBeanTipos.UNO)==0){
					++numDes3365En; 
					if(descendiente.isMovilidadReducida()){
						numDescMovEn++;
					}
				}
			}	else if(discapacidad == 2){
				++numDes65;
				if(porEntero.compareTo(PerceptorBeanTipos.UNO)==0){
					++numDes65En;
				}
			}
			descendiente = null;
			porEntero = null;
		}
		descendientesOrdenados = null;
		perceptorBean.setValor("numdes", numDesc);
		perceptorBean.setValor("numdes3", numDes3);
		perceptorBean.setValor("numdes325", numDes325);
		perceptorBean.setValor("numdesmas3", numDesMas3);
		perceptorBean.setValor("numdesmas3en", numDesMas3En);
		perceptorBean.setValor("numdes325en", numDes325En);
		perceptorBean.setValor("numdes3en", numDes3En);
		perceptorBean.setValor("numdes3365", numDes3365);
		perceptorBean.setValor("numdes3365en", numDes3365En);
		perceptorBean.setValor("numdesmov", numDescMov);
		perceptorBean.setValor("numdesmoven", numDescMovEn);
		perceptorBean.setValor("numdes65", numDes65);
		perceptorBean.setValor("numdes65en", numDes65En);
		
		perceptorBean.setValor("comhijo1", comhijo1);
		perceptorBean.setValor("comhijo2", comhijo2);
		perceptorBean.setValor("comhijo3", comhijo3);
		
	}

	/**
	 * Counts ascendants into the numas keys: older than 74 in numas75a; otherwise 65 to 74, or any
	 * age with disability, in numas65a. The "en" counts keep only convivencia 1. Grade 1 adds to
	 * numas3365 and, with reduced mobility, to numasmov; grade 2 adds to numas65.
	 */
	private void calculoYComputoDeAscendientes(PerceptorBean perceptorBean){
		int numAsc=0,numAs65A=0,numAs65AEn=0,numAs75A=0,numAs75AEn=0,numAs3365=0,numAs3365En=0,
			numAs65=0,numAs65En=0,numAsMov=0,numAsMovEn=0;
		int edadAs,discapacidad;
		AscendienteBean ascendiente;
		BigDecimal convivencia;
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		int nD = ascendientes.size();
		for(int i=0; i<nD; i++){
			ascendiente = ascendientes.get(i);
			convivencia = new BigDecimal(ascendiente.getConvivencia().intValue());
			edadAs = 2023 - ascendientes.get(i).getAnioNacimiento();
			discapacidad = ascendiente.getDiscapacidad();
			++numAsc;
			if(edadAs>74){
				++numAs75A;
				if(convivencia.intValue()==1){
					++numAs75AEn;
				}
			}	else	if((edadAs<=74 && edadAs>64) || (edadAs<=64 && discapacidad!=0)){
				++numAs65A;
				if(convivencia.intValue()==1){
					++numAs65AEn;
				}
			}
			if(discapacidad==1){
				++numAs3365;
				if(convivencia.intValue()==1){
					++numAs3365En;
				}
				if(ascendiente.isMovilidadReducida()){
					numAsMov++;
					if(convivencia.intValue()==1){
						++numAsMovEn;
					}
				}
			}	else if(discapacidad==2){
				++numAs65;
				if(convivencia.intValue()==1){
					++numAs65En;
				}
			}
			ascendiente = null;
			convivencia = null;
		}
		ascendientes = null;
		perceptorBean.setValor("numas", numAsc);
		perceptorBean.setValor("numas65a", numAs65A);
		perceptorBean.setValor("numas65aen", numAs65AEn);
		perceptorBean.setValor("numas75a", numAs75A);
		perceptorBean.setValor("numas75aen", numAs75AEn);
		perceptorBean.setValor("numas3365", numAs3365);
		perceptorBean.setValor("numas3365en", numAs3365En);
		perceptorBean.setValor("numas65", numAs65);
		perceptorBean.setValor("numas65en", numAs65En);
		perceptorBean.setValor("numasmov", numAsMov);
		perceptorBean.setValor("numasmoven", numAsMovEn);
	}
	
	
	/**
	 * regularizacion is true when any cause from index 1 on is set, index 0 being ignored; the
	 * array only gives the length, and each entry is read through getValor("causa", i).
	 */
	private void setRegularizacion(PerceptorBean perceptorBean){
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		boolean regularizacion = false;
		for(int i=1; i<causa.length; i++){
			if((Boolean)perceptorBean.getValor("causa",i)==true){
				regularizacion = true;
				break;
			}
		}
		perceptorBean.setValor("regularizacion",regularizacion);
	}
	
	/**
	 * True when every character is in VALIDOSNIF; an empty string passes, so callers test for
	 * blanks first.
	 */
	private boolean validaNifMayus(String nif){
		boolean res=true;
		int length = nif.length();
		for(int i=0;i<length;i++){
			if(VALIDOSNIF.indexOf(nif.charAt(i))==-1){
				res=false;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Rebuilds descendientesOrdenados in place, so the list must already exist in the bean. It is
	 * filled with placeholder copies of one new bean because Collections.copy needs a destination
	 * at least as long as the source, then overwritten with the same DescendienteBean references
	 * and sorted by birth year ascending. Collections.sort is stable, so equal years keep their
	 * input order: 2015, 2010, 2015 becomes 2010, 2015, 2015.
	 */
	protected void ordenarDescendientes(PerceptorBean perceptorBean){
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean
				.getValor("descendientes");

		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);

		descendientesOrdenados.clear();
		descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(), perceptorBean.createDescendienteBean()));
		Collections.copy(descendientesOrdenados, descendientes);
		// Ordenamos por año de nacimiento de menor a mayor
		Collections.sort(descendientesOrdenados, new Comparator<DescendienteBean>() {

			@Override
			public int compare(DescendienteBean o1, DescendienteBean o2) {
				int c1 = o1.getAnioNacimiento().intValue();
				int c2 = o2.getAnioNacimiento().intValue();
				return c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
			}

		});

		perceptorBean.setValor(DESCENDIENTES_ORDENADOS, descendientesOrdenados);

		descendientes = null;
		descendientesOrdenados = null;
	}
	
	
	
	/**
	 * Returns true unless a descendant born after 2005, or born up to 2005 with grade 2
	 * disability, appears; the first such one ends the scan. An empty list returns true, while
	 * descendants born 2000 and 2008 give false.
	 */
	@Override
	public boolean avisoMonoparental(PerceptorBean perceptorBean) {
		boolean avisar = true;
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean
				.getValor("descendientes");
		int nD = descendientes.size();

		DescendienteBean d ;
		int anioDesc,disca;

		i1:
		for (int i = 0; i < nD; i++) {
			d =  descendientes.get(i);
			anioDesc = d.getAnioNacimiento();
			disca = d.getDiscapacidad();
			if(anioDesc>2005){//No da derecho a reducción familias monoparentales con este año de nacimiento
				avisar = false;
				break i1;
			}
			if(anioDesc<=2005 && disca==2){//No da derecho a reducción familias monoparentales con este año de nacimiento y esta discapacidad
				avisar = false;
				break i1;
			}
		}
		d=null;
		descendientes=null;
		return avisar;
	}

	/**
	 * Warns only with a regularization and none of causes 9, 10 or 11. The actual rate retenido /
	 * percibido, truncated to four decimals, is compared with tipoa / 100: retenido 1000 and
	 * percibido 10000 give 0.1000, tipoa 10.50 gives 0.1050, a difference of 0.0050; true only
	 * when the difference exceeds MARGEN_ERROR_TIPO. A zero percibido makes the division throw.
	 */
	@Override
	public boolean avisoTipoA(PerceptorBean perceptorBean) {
		if(!(Boolean) perceptorBean.getValor("regularizacion")) {
			return false;
		}
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		if (!(causa[9] || causa[11] || causa[10])) {
			//Se recalcula el tipo A como RETENIDO/PERCIBIDO y se compara con TIPOA/100
			BigDecimal tipoACalculado = perceptorBean.getValorAsBigDecimal("retenido").divide(perceptorBean.getValorAsBigDecimal("percibido"),10,BigDecimal.ROUND_HALF_UP).setScale(4,BigDecimal.ROUND_DOWN);
			BigDecimal porcentajeTipoA=perceptorBean.getValorAsBigDecimal("tipoa").divide(BigDecimal.valueOf(100));
			
			BigDecimal diferencia=porcentajeTipoA.subtract(tipoACalculado).abs();
			int resultado =PerceptorBeanTipos.MARGEN_ERROR_TIPO.compareTo(diferencia);
			diferencia = null;
			tipoACalculado = null;
			if(resultado==0 || resultado>0) {
				//No mostramos aviso!
				return false;
			}else {
				//Mostramos el aviso
				return true;
			}
		}else {
			return false;
		}
	}
	
	/**
	 * True with a regularization, none of causes 9 to 11, and a basea equal to zero.
	 */
	@Override
	public boolean avisosBaseA(PerceptorBean perceptorBean) {
		if(!(Boolean) perceptorBean.getValor("regularizacion")) {
			return false;
		}
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		if (!(causa[11] || causa[10]||causa[9]) && perceptorBean.getValorAsBigDecimal("basea")
				.compareTo(BigDecimal.ZERO) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * True with a regularization, cause 11 set, and retrib below percibido.
	 */
	@Override
	public boolean avisosRetribA(PerceptorBean perceptorBean) {
		if ((Boolean) perceptorBean.getValor("regularizacion") == true // (Regularización cumplimentada)
				&& (Boolean) perceptorBean.getValor("causa",
						11) == true // (Otras causas)
				&& perceptorBean.getValorAsBigDecimal("retrib")
						.compareTo(perceptorBean.getValorAsBigDecimal("percibido")) < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks that need calcular's results: cause 1 with base equal to basea gives R9083; cause 2
	 * with minperfa equal to minperfaa gives R9084, compared with compareTo so 100.0 equals
	 * 100.00; a negative minopago with a nonzero minopagoa, as the subtracting branches of
	 * regularizacion can give, yields R9085. Returns true only if the bean holds no errors.
	 */
	@Override
	public boolean validarPostCalculos(PerceptorBean perceptorBean) {
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");

		if (causa[1]==true
				&& perceptorBean.getValorAsBigDecimal("base")
						.compareTo(perceptorBean.getValorAsBigDecimal("basea")) == 0) {

			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9083",
					"De los datos introducidos no se desprende que se hayan producido variaciones en la base para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.",
					"basea", -1));
		}
		if (causa[2]==true
				&& perceptorBean.getValorAsBigDecimal("minperfa")
						.compareTo(perceptorBean.getValorAsBigDecimal("minperfaa")) == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9084",
					"De los datos introducidos no se desprende que se hayan producido variaciones en el mínimo personal y familiar para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.",
					"minperfaa", -1));
		}
		if ((Boolean) perceptorBean.getValor("regularizacion")
				&& perceptorBean.getValorAsBigDecimal("minopagoa").compareTo(BigDecimal.ZERO)!=0
				&& perceptorBean.getValorAsBigDecimal("minopago").compareTo(BigDecimal.ZERO) < 0) {
			perceptorBean.setErr(
					new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9085",
							"La cantidad consignada en importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incorrecta.",
							"minopagoa", -1));
		}

		return perceptorBean.getErr().isEmpty();
	}

	/**
	 * Reads version.mc from a properties resource on the classpath; an IOException is ignored and
	 * leaves the properties empty, in which case the result is null.
	 */
	@Override
	public String getVersion() {
		Properties prop = new Properties();
		try {
			prop.load(getClass().getResourceAsStream("/WEB-INF/R231/modelo.properties"));
		} catch (IOException e) {
			// Se ignora: se devuelve la propiedad si se ha podido cargar
		}
		return prop.getProperty("version.mc");
	}
	/**
	 * Parses a PerceptorBean from JSON with Gson. The two adapters build AscendienteBeanImpl and
	 * DescendienteBeanImpl wherever the parsed bean holds values of those interface types: fields
	 * may come in any order, unknown ones are skipped, missing ones keep 0 or false, and a JSON
	 * null gives a null element. write does nothing, so this Gson instance serves only for
	 * reading. A value nextInt or nextBoolean cannot read makes the whole parse fail.
	 */
	@Override
	public PerceptorBean createPerceptorBeanFromJson(String perceptorJson) {
		  TypeAdapter<AscendienteBean> ascendienteAdapter = new TypeAdapter<AscendienteBean>() {
	          @Override
	          public AscendienteBean read(JsonReader reader) throws IOException {
	              if (reader.peek() == JsonToken.NULL) {
	                  reader.nextNull();
	                  return null;
	              }
	              
	              // Defaults kept when a field is absent from the JSON object.
	              int anioNacimiento = 0;
	              int convivencia = 0;
	              int discapacidad = 0;
	              boolean movilidadReducida = false;

	              reader.beginObject();
	              while (reader.hasNext()) {
	                  String name = reader.nextName();
	                  if ("anioNacimiento".equals(name)) {
	                      anioNacimiento = reader.nextInt();
	                  }else if ("convivencia".equals(name)) {
	                      convivencia = reader.nextInt();
	                  }else if ("discapacidad".equals(name)) {
	                      discapacidad = reader.nextInt();
	                  }else if ("movilidadReducida".equals(name)) {
	                      movilidadReducida = reader.nextBoolean();
	
	                  }else {
	                	  // skipValue consumes a whole value, nested objects and arrays included,
	                	  // so unknown fields of any shape are tolerated.
	                	  reader.skipValue();
	                  }
	              }
	              reader.endObject();
	              return new AscendienteBeanImpl(anioNacimiento,
	            		  convivencia,
	            		  discapacidad,
	            		  movilidadReducida);
	          }

	          @Override
	          public void write(JsonWriter writer, AscendienteBean bean) throws IOException {
	              // Sólo se usa para lectura
	          }
	          
	      };
	      TypeAdapter<DescendienteBean> descendienteAdapter = new TypeAdapter<DescendienteBean>() {
	          @Override
	          public DescendienteBean read(JsonReader reader) throws IOException {
	              if (reader.peek() == JsonToken.NULL) {
	                  reader.nextNull();
	                  return null;
	              }

	              int anioNacimiento = 0;
	              int anioAdopcion = 0;
	              boolean porEntero = false;
	              int discapacidad = 0;
	              boolean movilidadReducida = false;

	              reader.beginObject();
	              while (reader.hasNext()) {
	                  String name = reader.nextName();
	                  if ("anioNacimiento".equals(name)) {
	                	  anioNacimiento= reader.nextInt();
	                  } else if ("anioAdopcion".equals(name)) {
	                	  anioAdopcion = reader.nextInt();
	                  } else if ("porEntero".equals(name)) {
	                	  porEntero = reader.nextBoolean();
	                  }else if ("discapacidad".equals(name)) {
	                	  discapacidad = reader.nextInt();
	                  } else if ("movilidadReducida".equals(name)) {
	                	  movilidadReducida = reader.nextBoolean();

	                  } else {
	                	  reader.skipValue();
	                  }
	              }
	              reader.endObject();

	              return new DescendienteBeanImpl(anioNacimiento,
	            		  anioAdopcion,
	            		  porEntero,
	            		  discapacidad,
	            		  movilidadReducida);
	          }

	          @Override
	          public void write(JsonWriter writer, DescendienteBean bean) throws IOException {
	              // Sólo se usa para lectura
	          }

	      };
		 // The adapters are registered for the interface types, so Gson applies them to every
		 // AscendienteBean and DescendienteBean it meets while filling PerceptorBeanImpl.
		 Gson gson = new GsonBuilder()
				 .registerTypeAdapter(DescendienteBean.class, descendienteAdapter)
				 .registerTypeAdapter(AscendienteBean.class, ascendienteAdapter)
				 	.create();

		 PerceptorBean perceptorBean =  gson.fromJson(perceptorJson, PerceptorBeanImpl.class);
			return perceptorBean;
	}


	/**
	 * True when every character passes esAlfabeticoAEAT(c, true); an empty string is true, and a
	 * null string ends in the caught exception and gives false.
	 */
	public static  boolean esAlfabeticoAEAT(String sCadena) {
		try {
			for (int i = 0; i < sCadena.length(); i++) {
				if (!esAlfabeticoAEAT(sCadena.charAt(i), true)) {
					return false;
				}
			}

			return true;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * With admitirExtendido, lowercase letters and the listed accented code points are accepted;
	 * in every case uppercase 'A' to 'Z', the two listed uppercase code points and the punctuation
	 * - space ' . , : _ ( ) & pass. Digits, ';' and '/' fail here, which is what separates it from
	 * esAlfanumericaAEAT.
	 */
	public static  boolean esAlfabeticoAEAT(char c, boolean admitirExtendido) {
		try {
			if (admitirExtendido) {
				if ((byte) c >= 97 && (byte) c <= 122) { // a-z
					return true;
				} else if (c == 231) { // ç
					return true;
				} else if (c == 241) { // ñ
					return true;
				}else if (c == 225 || c == 193 || c == 192 || c == 224 || c == 228 || c == 196) { // áÁÀàäÄ
					return true;
				}else if (c == 233 || c == 201 || c == 200 || c == 232 || c == 235 || c == 203) { // éÉÈèëË
					return true;
				}else if (c == 237 || c == 205 || c == 204 || c == 236 || c == 239 || c == 207) { // íÍÌìïÏ
					return true;
				}else if (c == 243 || c == 211 || c == 210 || c == 242 || c == 246 || c == 214) { // óÓÒòöÖ
					return true;
				}else if (c == 250 || c == 218 || c == 217 || c == 249 || c == 252 || c == 220) { // úÚÙùüÜ
					return true;
				}
				
			}
			
			// Reached when admitirExtendido is false or when none of the extended tests matched.
			if (esAlfabetico(c)) {
				return true;
			}else if (c == 209) { // Ñ
				return true;
			} else if (c == 199) { // Ç
				return true;
			} else if (c == '-') {
				return true;
			} else if (c == ' ') {
				return true;
			} else if (c == '\'') { // apostrofe
				return true;
			} else if (c == '.') {
				return true;
			} else if (c == ',') {
				return true;
			} else if (c == ':') {
				return true;
			} else if (c == '_') {
				return true;
			} else if (c == '(') {
				return true;
			} else if (c == ')') {
				return true;
			} else if (c == '&') {
				return true;
			}
			
			return false;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Uppercase 'A' to 'Z' only.
	 */
	public static  boolean esAlfabetico(char c) {
		return ascii65a90(c);
	}

	private static  boolean ascii65a90(char c) {
		if ((byte) c >= 65 && (byte) c <= 90) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Same pattern as the alphabetic string test: an empty string is true, and a null string gives
	 * false through the caught exception.
	 */
	public static  boolean esAlfanumericaAEAT(String sCadena) {
		try {
			for (int i = 0; i < sCadena.length(); i++) {
				if (!esAlfanumericaAEAT(sCadena.charAt(i))) {
					return false;
				}
			}

			return true;

		} catch (Exception Ex) {
			return false;
		}
	}

	/**
	 * Accepts everything esAlfabeticoAEAT accepts with extended letters, plus digits, ';' and '/'.
	 */
	public static  boolean esAlfanumericaAEAT(char c) {
		try {
			if (esAlfabeticoAEAT(c, true)) {
				return true;
			} else if (esNumerica(c)) {
				return true;
			} else if (c == ';') {
				return true;
				
			} else if (c == '/') {
				return true;
			}

			return false;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Digits '0' to '9' only.
	 */
	public static  boolean esNumerica(char c) {
		return ascii48a57(c);
	}

	private static  boolean ascii48a57(char c) {
		if ((byte) c >= 48 && (byte) c <= 57) {
			return true;
		} else {
			return false;
		}

	}
	
}
