/*
 * Declares no fields or methods; being final it can't be extended, and its empty protected
 * constructor still lets code in this package create it.
 */
package com.drataza.lvmediaplayer;

final class UtilityHolder {

	protected UtilityHolder() {

}
  
 }
