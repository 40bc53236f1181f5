/*
 * Stand-in for the uni-app SDK's AbsComponentData: the component's data from the page; unused here.
 */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
