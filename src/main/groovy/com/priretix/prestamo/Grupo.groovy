/*
 * Checks a group before a group loan is registered, returning a map with a numeric clave and a
 * descripcion. It reads the group's founder row and then its active members, those with no logical
 * deletion date. It returns clave 1 if there is no founder, 99 if an active member has ID 33430,
 * and 0 otherwise.
 */
package com.priretix.prestamo

import java.sql.Connection
import groovy.sql.Sql

class Grupo {
	
	Connection conn

	public Grupo(Connection conn) {
		this.conn = conn
	}
	
	def altaPrestamoGrupal(String cveGpoEmpresa, String cveEmpresa, int idProducto, int idGrupo ) {
		
		def sql = new Sql( conn )

		// Obtener Fundador de Grupo
		def rowFundadorGrupo = sql.firstRow("""
			SELECT
				ID_GRUPO,
				ID_INTEGRANTE
			FROM
				SIM_GRUPO_FUNDADOR
			WHERE CVE_GPO_EMPRESA = ${cveGpoEmpresa}
			AND CVE_EMPRESA = ${cveEmpresa}
			AND ID_GRUPO = ${idGrupo}
		""")
		println "IdIntegrante: ${rowFundadorGrupo?.ID_INTEGRANTE}"

		def idIntegrante = rowFundadorGrupo?.ID_INTEGRANTE 

		println "IdIntegrante Variable: ${idIntegrante}"

		// firstRow yields null when no founder matches the three keys, so the else branch returns
		// clave 1 and no members are read.
		if( rowFundadorGrupo ) {
			
			def encontroRegistro = false	

			def arregloIntegrantesGrupo = []
			// Obtener los integrantes activos del grupo
			sql.eachRow("""
				SELECT ID_INTEGRANTE
					FROM SIM_GRUPO_INTEGRANTE
					WHERE CVE_GPO_EMPRESA = ${cveGpoEmpresa}
					  AND CVE_EMPRESA = ${cveEmpresa}
					  AND ID_GRUPO = ${idGrupo}
					  AND FECHA_BAJA_LOGICA IS NULL
			""") { arregloIntegrantesGrupo << it.toRowResult() }
			

			arregloIntegrantesGrupo.each { integranteGrupo ->

				// Validar si el integrante sea diferente 33430
				println "Integrante Grupo: ${integranteGrupo.ID_INTEGRANTE}"

				if ( integranteGrupo.ID_INTEGRANTE == 33430) {
					println "Encontro 33430"
					encontroRegistro = true
					return true
				}
			}

			// A blocked member overrides success, so clave 99 is returned before the clave 0
			// result is built.
			if( encontroRegistro ) {
				return [clave:99, descripcion:"No se permite el integrante 33430"]
			}

			return [clave:0, descripcion:""]

		} else {
		
			return [clave:1, descripcion:"No existen fundadores"]
		}

		
	}
	

}
