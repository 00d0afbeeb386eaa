/*
 * Copies loan data from the database behind the given connection into same-named history tables in
 * a MySQL database, stamping every copied row with two dates. A date is read from PFIN_PARAMETRO
 * and the source server's current date from DUAL first, because every later insert uses both
 * values. Then four tables are handled in turn: all of a table's rows are read into memory, and
 * each row is inserted into MySQL with FECHA_HISTORICO and FECHA_SISTEMA added. At the end, both
 * Sql objects are closed.
 */
package com.priretix.mysql

import groovy.sql.Sql

import java.sql.Connection

/**
 * Has no fields, so an instance keeps no state between calls, and each call opens and closes its
 * own MySQL connection.
 */
class historicoMysql {
	
	/**
	 * Nothing is deleted in the target before inserting, so running twice adds the same rows again
	 * unless the MySQL tables reject them.
	 */
	void copyToMysql(Connection conn){
		print "INICIO COPIA HISTORICO \n"

		// Source side: the Sql wraps the caller's connection, and every select below runs through
		// it.
		def sql = new Sql(conn)
		
		// Target side: a separate MySQL connection that only receives the inserts below.
		def sqlMysql = Sql.newInstance("jdbc:mysql://localhost:3307/sim","root","PASSWORD_PLACEHOLDER", "com.mysql.jdbc.Driver")
		try {
		
		// Each of these two values keeps its initial value if its query returns no rows, and that
		// value is then written into every inserted row.
		def fechamedio = ""
		def fechasistema = ""
		
		// The closure overwrites fechamedio for each row, so if PFIN_PARAMETRO held several rows,
		// the last one read would win.
		sql.eachRow('select F_MEDIO from PFIN_PARAMETRO') { row ->
			fechamedio = row.F_MEDIO
		}
		
		// SYSDATE comes from the source database, so FECHA_SISTEMA reflects that server's clock
		// rather than the JVM's.
		sql.eachRow('SELECT SYSDATE from DUAL') { row ->
			fechasistema = row.SYSDATE
		}
		/*
		 * TABLA SIM_PRESTAMO
		 */
		def prestamos = []
		// The (+) marks make this an outer join on the group detail side. A loan with no detail
		// row still comes back once with ID_PRESTAMO_GRUPO null, while a loan with two detail rows
		// comes back twice, differing only in ID_PRESTAMO_GRUPO.
		sql.eachRow('Select P.CVE_GPO_EMPRESA,'+
		'P.CVE_EMPRESA,'+
		'P.ID_PRESTAMO,'+
		'P.ID_PRODUCTO,'+
		'P.ID_CLIENTE,'+
		'P.ID_GRUPO,'+
		'P.NUM_CICLO,'+
		'P.CVE_METODO,'+
		'P.ID_PERIODICIDAD_PRODUCTO,'+
		'P.PLAZO,'+
		'P.TIPO_TASA,'+
		'P.VALOR_TASA,'+
		'P.ID_PERIODICIDAD_TASA,'+
		'P.ID_TASA_REFERENCIA,'+
		'P.FECHA_TASA_REFERENCIA,'+
		'P.MONTO_MAXIMO,'+
		'P.PORC_FLUJO_CAJA,'+
		'P.ID_FORMA_DISTRIBUCION,'+
		'P.FECHA_SOLICITUD,'+
		'P.FECHA_ENTREGA,'+
		'P.FECHA_REAL,'+
		'P.DIA_SEMANA_PAGO,'+
		'P.ID_COMITE,'+
		'P.ID_ETAPA_PRESTAMO,'+
		'P.CVE_ASESOR_FUNDADOR,'+
		'P.CVE_ASESOR_CREDITO,'+
		'P.FECHA_ASESOR,'+
		'P.FECHA_ASESOR_SIST,'+
		'P.CVE_RECUPERADOR,'+
		'P.FECHA_RECUPERADOR,'+
		'P.FECHA_RECUPERADOR_SIST,'+
		'P.APLICA_A,'+
		'P.ID_SUCURSAL,'+
		'P.ID_CUENTA,'+
		'P.ID_CUENTA_REFERENCIA,'+
		'P.B_ENTREGADO,'+
		'P.CVE_PRESTAMO,'+
		'P.NUM_LINEA,'+
		'P.ID_FOLIO_ACTA,'+
		'P.ID_TIPO_RECARGO,'+
		'P.TIPO_TASA_RECARGO,'+
		'P.TASA_RECARGO,'+
		'P.ID_PERIODICIDAD_TASA_RECARGO,'+
		'P.ID_TASA_REFERENCIA_RECARGO,'+
		'P.FACTOR_TASA_RECARGO,'+
		'P.MONTO_FIJO_PERIODO,'+
		'P.MONTO_MINIMO,'+
		'P.NUM_DIAS_ATRASO_ACTUAL,'+
		'P.NUM_DIAS_ATRASO_MAX,'+
		'P.CVE_CATEGORIA_ATRASO,'+
		'PG.ID_PRESTAMO_GRUPO'+
		' FROM SIM_PRESTAMO P, \n'+
		'SIM_PRESTAMO_GPO_DET PG \n'+
		'WHERE PG.CVE_GPO_EMPRESA (+)= P.CVE_GPO_EMPRESA \n'+
		'AND PG.CVE_EMPRESA (+)= P.CVE_EMPRESA \n'+
		'AND PG.ID_PRESTAMO (+)= P.ID_PRESTAMO') { row ->
			prestamos << row.toRowResult()
		}
		
		// the GString is sent as a prepared statement, its values become parameters
		prestamos.each { row->
			sqlMysql.execute "insert into SIM_PRESTAMO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, FECHA_HISTORICO, FECHA_SISTEMA, ID_PRODUCTO, ID_CLIENTE, ID_GRUPO, NUM_CICLO, CVE_METODO, ID_PERIODICIDAD_PRODUCTO, PLAZO, TIPO_TASA, VALOR_TASA, ID_PERIODICIDAD_TASA, ID_TASA_REFERENCIA, FECHA_TASA_REFERENCIA, MONTO_MAXIMO, PORC_FLUJO_CAJA, ID_FORMA_DISTRIBUCION, FECHA_SOLICITUD, FECHA_ENTREGA, FECHA_REAL, DIA_SEMANA_PAGO, ID_COMITE, ID_ETAPA_PRESTAMO, CVE_ASESOR_FUNDADOR, CVE_ASESOR_CREDITO, FECHA_ASESOR, FECHA_ASESOR_SIST, CVE_RECUPERADOR, FECHA_RECUPERADOR, FECHA_RECUPERADOR_SIST, APLICA_A, ID_SUCURSAL, ID_CUENTA, ID_CUENTA_REFERENCIA, B_ENTREGADO, CVE_PRESTAMO, NUM_LINEA, ID_FOLIO_ACTA, ID_TIPO_RECARGO, TIPO_TASA_RECARGO, TASA_RECARGO, ID_PERIODICIDAD_TASA_RECARGO, ID_TASA_REFERENCIA_RECARGO, FACTOR_TASA_RECARGO, MONTO_FIJO_PERIODO, MONTO_MINIMO, NUM_DIAS_ATRASO_ACTUAL, NUM_DIAS_ATRASO_MAX, CVE_CATEGORIA_ATRASO, ID_PRESTAMO_GRUPO) values (${row.CVE_GPO_EMPRESA}, ${row.CVE_EMPRESA}, ${row.ID_PRESTAMO}, ${fechamedio}, ${fechasistema}, ${row.ID_PRODUCTO}, ${row.ID_CLIENTE}, ${row.ID_GRUPO}, ${row.NUM_CICLO}, ${row.CVE_METODO}, ${row.ID_PERIODICIDAD_PRODUCTO}, ${row.PLAZO}, ${row.TIPO_TASA}, ${row.VALOR_TASA}, ${row.ID_PERIODICIDAD_TASA}, ${row.ID_TASA_REFERENCIA}, ${row.FECHA_TASA_REFERENCIA}, ${row.MONTO_MAXIMO}, ${row.PORC_FLUJO_CAJA}, ${row.ID_FORMA_DISTRIBUCION}, ${row.FECHA_SOLICITUD}, ${row.FECHA_ENTREGA}, ${row.FECHA_REAL}, ${row.DIA_SEMANA_PAGO}, ${row.ID_COMITE}, ${row.ID_ETAPA_PRESTAMO}, ${row.CVE_ASESOR_FUNDADOR}, ${row.CVE_ASESOR_CREDITO}, ${row.FECHA_ASESOR}, ${row.FECHA_ASESOR_SIST}, ${row.CVE_RECUPERADOR}, ${row.FECHA_RECUPERADOR}, ${row.FECHA_RECUPERADOR_SIST}, ${row.APLICA_A}, ${row.ID_SUCURSAL}, ${row.ID_CUENTA}, ${row.ID_CUENTA_REFERENCIA}, ${row.B_ENTREGADO}, ${row.CVE_PRESTAMO}, ${row.NUM_LINEA}, ${row.ID_FOLIO_ACTA}, ${row.ID_TIPO_RECARGO}, ${row.TIPO_TASA_RECARGO}, ${row.TASA_RECARGO}, ${row.ID_PERIODICIDAD_TASA_RECARGO}, ${row.ID_TASA_REFERENCIA_RECARGO}, ${row.FACTOR_TASA_RECARGO}, ${row.MONTO_FIJO_PERIODO}, ${row.MONTO_MINIMO}, ${row.NUM_DIAS_ATRASO_ACTUAL}, ${row.NUM_DIAS_ATRASO_MAX}, ${row.CVE_CATEGORIA_ATRASO}, ${row.ID_PRESTAMO_GRUPO})"
		}
		
		/*
		 * TABLA SIM_PRESTAMO_GRUPO
		 */
		def prestamosgrupales = []		
		// No WHERE clause, so every group loan in the source is copied, and the whole table is
		// held in prestamosgrupales before any insert runs.
		sql.eachRow("Select CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO_GRUPO, ID_PRODUCTO, NUM_CICLO, ID_ETAPA_PRESTAMO, PLAZO, ID_PERIODICIDAD_PRODUCTO, TIPO_TASA, VALOR_TASA, ID_PERIODICIDAD_TASA, CVE_METODO, DIA_SEMANA_PAGO, MONTO_MAXIMO, ID_TIPO_RECARGO, TASA_RECARGO, ID_PERIODICIDAD_TASA_RECARGO, ID_TASA_REFERENCIA_RECARGO, FACTOR_TASA_RECARGO, MONTO_FIJO_PERIODO, CVE_PRESTAMO_GRUPO, FECHA_ENTREGA, NUM_LINEA, ID_TASA_REFERENCIA, FECHA_REAL, B_ENTREGADO, CVE_ASESOR_FUNDADOR, CVE_ASESOR_CREDITO,MONTO_MINIMO, NUM_DIAS_ATRASO_ACTUAL, NUM_DIAS_ATRASO_MAX, CVE_CATEGORIA_ATRASO  from SIM_PRESTAMO_GRUPO") { row ->
			prestamosgrupales << row.toRowResult()
		}
		
		// FECHA_HISTORICO and FECHA_SISTEMA go right after the key columns, so the values list
		// must keep fechamedio and fechasistema in those same two positions.
		prestamosgrupales.each { row->
			sqlMysql.execute "insert into SIM_PRESTAMO_GRUPO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO_GRUPO, FECHA_HISTORICO, FECHA_SISTEMA, ID_PRODUCTO, NUM_CICLO, ID_ETAPA_PRESTAMO, PLAZO, ID_PERIODICIDAD_PRODUCTO, TIPO_TASA, VALOR_TASA, ID_PERIODICIDAD_TASA, CVE_METODO, DIA_SEMANA_PAGO, MONTO_MAXIMO, ID_TIPO_RECARGO, TASA_RECARGO, ID_PERIODICIDAD_TASA_RECARGO, ID_TASA_REFERENCIA_RECARGO, FACTOR_TASA_RECARGO, MONTO_FIJO_PERIODO, CVE_PRESTAMO_GRUPO, FECHA_ENTREGA, NUM_LINEA, ID_TASA_REFERENCIA, FECHA_REAL, B_ENTREGADO, CVE_ASESOR_FUNDADOR, CVE_ASESOR_CREDITO,MONTO_MINIMO, NUM_DIAS_ATRASO_ACTUAL, NUM_DIAS_ATRASO_MAX, CVE_CATEGORIA_ATRASO) values (${row.CVE_GPO_EMPRESA}, ${row.CVE_EMPRESA}, ${row.ID_PRESTAMO_GRUPO}, ${fechamedio}, ${fechasistema}, ${row.ID_PRODUCTO}, ${row.NUM_CICLO}, ${row.ID_ETAPA_PRESTAMO}, ${row.PLAZO}, ${row.ID_PERIODICIDAD_PRODUCTO}, ${row.TIPO_TASA}, ${row.VALOR_TASA}, ${row.ID_PERIODICIDAD_TASA}, ${row.CVE_METODO}, ${row.DIA_SEMANA_PAGO}, ${row.MONTO_MAXIMO}, ${row.ID_TIPO_RECARGO}, ${row.TASA_RECARGO}, ${row.ID_PERIODICIDAD_TASA_RECARGO}, ${row.ID_TASA_REFERENCIA_RECARGO}, ${row.FACTOR_TASA_RECARGO}, ${row.MONTO_FIJO_PERIODO}, ${row.CVE_PRESTAMO_GRUPO}, ${row.FECHA_ENTREGA}, ${row.NUM_LINEA}, ${row.ID_TASA_REFERENCIA}, ${row.FECHA_REAL}, ${row.B_ENTREGADO}, ${row.CVE_ASESOR_FUNDADOR}, ${row.CVE_ASESOR_CREDITO}, ${row.MONTO_MINIMO}, ${row.NUM_DIAS_ATRASO_ACTUAL}, ${row.NUM_DIAS_ATRASO_MAX}, ${row.CVE_CATEGORIA_ATRASO})"
		}
		
		/** ----- TABLA DE AMORTIZACIONES ----- */

		/*
		 * TABLA SIM_TABLA_AMORTIZACION
		 */		
		def tablasamort = []
		// toRowResult below copies each row out of the cursor wrapper, which is only valid inside
		// the callback. This lets the rows outlive the select and be written once reading has
		// finished.
		sql.eachRow("Select CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, FECHA_AMORTIZACION, IMP_SALDO_INICIAL, TASA_INTERES, IMP_INTERES, IMP_INTERES_EXTRA , IMP_CAPITAL_AMORT, IMP_PAGO, IMP_SALDO_FINAL, IMP_IVA_INTERES, IMP_IVA_INTERES_EXTRA, B_PAGO_PUNTUAL, IMP_INTERES_PAGADO, IMP_INTERES_EXTRA_PAGADO, IMP_CAPITAL_AMORT_PAGADO, IMP_PAGO_PAGADO, IMP_IVA_INTERES_PAGADO, IMP_IVA_INTERES_EXTRA_PAGADO, B_PAGADO, FECHA_AMORT_PAGO_ULTIMO, NUM_DIA_ATRASO, IMP_PAGO_TARDIO, IMP_PAGO_TARDIO_PAGADO, IMP_INTERES_MORA, IMP_INTERES_MORA_PAGADO, IMP_IVA_INTERES_MORA, IMP_IVA_INTERES_MORA_PAGADO, F_VALOR_CALCULO, IMP_INTERES_DEV_X_DIA, IMP_CAPITAL_AMORT_PREPAGO, F_INI_AMORTIZACION from SIM_TABLA_AMORTIZACION") { row ->
			tablasamort << row.toRowResult()
		}
		
		//TABLA DE AMORTIZACION
		tablasamort.each { row->
			sqlMysql.execute "insert into SIM_TABLA_AMORTIZACION (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION,  FECHA_HISTORICO, FECHA_SISTEMA, FECHA_AMORTIZACION, IMP_SALDO_INICIAL, TASA_INTERES, IMP_INTERES, IMP_INTERES_EXTRA , IMP_CAPITAL_AMORT, IMP_PAGO, IMP_SALDO_FINAL, IMP_IVA_INTERES, IMP_IVA_INTERES_EXTRA, B_PAGO_PUNTUAL, IMP_INTERES_PAGADO, IMP_INTERES_EXTRA_PAGADO, IMP_CAPITAL_AMORT_PAGADO, IMP_PAGO_PAGADO, IMP_IVA_INTERES_PAGADO, IMP_IVA_INTERES_EXTRA_PAGADO, B_PAGADO, FECHA_AMORT_PAGO_ULTIMO, NUM_DIA_ATRASO, IMP_PAGO_TARDIO, IMP_PAGO_TARDIO_PAGADO, IMP_INTERES_MORA, IMP_INTERES_MORA_PAGADO, IMP_IVA_INTERES_MORA, IMP_IVA_INTERES_MORA_PAGADO, F_VALOR_CALCULO, IMP_INTERES_DEV_X_DIA, IMP_CAPITAL_AMORT_PREPAGO, F_INI_AMORTIZACION) values (${row.CVE_GPO_EMPRESA}, ${row.CVE_EMPRESA}, ${row.ID_PRESTAMO}, ${row.NUM_PAGO_AMORTIZACION}, ${fechamedio}, ${fechasistema}, ${row.FECHA_AMORTIZACION}, ${row.IMP_SALDO_INICIAL}, ${row.TASA_INTERES}, ${row.IMP_INTERES}, ${row.IMP_INTERES_EXTRA}, ${row.IMP_CAPITAL_AMORT}, ${row.IMP_PAGO}, ${row.IMP_SALDO_FINAL}, ${row.IMP_IVA_INTERES}, ${row.IMP_IVA_INTERES_EXTRA}, ${row.B_PAGO_PUNTUAL}, ${row.IMP_INTERES_PAGADO}, ${row.IMP_INTERES_EXTRA_PAGADO}, ${row.IMP_CAPITAL_AMORT_PAGADO}, ${row.IMP_PAGO_PAGADO}, ${row.IMP_IVA_INTERES_PAGADO}, ${row.IMP_IVA_INTERES_EXTRA_PAGADO}, ${row.B_PAGADO}, ${row.FECHA_AMORT_PAGO_ULTIMO}, ${row.NUM_DIA_ATRASO}, ${row.IMP_PAGO_TARDIO}, ${row.IMP_PAGO_TARDIO_PAGADO}, ${row.IMP_INTERES_MORA}, ${row.IMP_INTERES_MORA_PAGADO}, ${row.IMP_IVA_INTERES_MORA}, ${row.IMP_IVA_INTERES_MORA_PAGADO}, ${row.F_VALOR_CALCULO}, ${row.IMP_INTERES_DEV_X_DIA}, ${row.IMP_CAPITAL_AMORT_PREPAGO}, ${row.F_INI_AMORTIZACION})"
		}
		
		//TABLA DE AMORTIZACION ACCESORIO
		def amortacc = []
		// Selects the accessory lines of every amortization row, which the insert below keys by
		// loan, payment number and accessory id.
		sql.eachRow("Select CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, ID_ACCESORIO, ID_FORMA_APLICACION, IMP_ACCESORIO, IMP_IVA_ACCESORIO, IMP_ACCESORIO_PAGADO, IMP_IVA_ACCESORIO_PAGADO  from SIM_TABLA_AMORT_ACCESORIO") { row ->
			amortacc << row.toRowResult()
		}
		
		// The dates here come after ID_ACCESORIO, the fifth key column, unlike the other three
		// inserts where they follow three or four keys.
		amortacc.each { row->
			sqlMysql.execute "insert into SIM_TABLA_AMORT_ACCESORIO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, ID_ACCESORIO, FECHA_HISTORICO, FECHA_SISTEMA, ID_FORMA_APLICACION, IMP_ACCESORIO, IMP_IVA_ACCESORIO, IMP_ACCESORIO_PAGADO, IMP_IVA_ACCESORIO_PAGADO ) values (${row.CVE_GPO_EMPRESA}, ${row.CVE_EMPRESA}, ${row.ID_PRESTAMO}, ${row.NUM_PAGO_AMORTIZACION}, ${row.ID_ACCESORIO}, ${fechamedio}, ${fechasistema}, ${row.ID_FORMA_APLICACION}, ${row.IMP_ACCESORIO}, ${row.IMP_IVA_ACCESORIO}, ${row.IMP_ACCESORIO_PAGADO}, ${row.IMP_IVA_ACCESORIO_PAGADO})"
		}
		
		// Both closes run even when a select or insert throws, and the exception still reaches the caller.
		} finally {
		sql.close()
		sqlMysql.close()	
		}
	
		// Printed only when every table has been copied, so a missing end message means the run
		// stopped partway, possibly after some inserts had already reached MySQL.
		print "FIN COPIA HISTORICO \n"
	}
	
}
