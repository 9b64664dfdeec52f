package com.quatebex.lfsdk.core.base
