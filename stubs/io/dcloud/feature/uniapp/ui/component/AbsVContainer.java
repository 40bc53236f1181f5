/*
 * Stand-in for the uni-app SDK's AbsVContainer: the component's parent container; unused here.
 */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
