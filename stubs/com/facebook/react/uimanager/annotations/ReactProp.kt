/* Stand-in for React Native's prop annotation (see com/facebook/react/React.kt). */
package com.facebook.react.uimanager.annotations

annotation class ReactProp(val name: String)
