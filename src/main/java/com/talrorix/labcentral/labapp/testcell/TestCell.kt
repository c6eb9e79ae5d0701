/*
 * Mutable holder of a test cell's fields; all are nullable, and type defaults to 0.
 */
package com.talrorix.labcentral.labapp.testcell

data class TestCell (
   var Id: Int ?= null,
   var _name: String ?= null,
   var _dashboard: Int ?= null,
   var _type: Int ?= 0
)
