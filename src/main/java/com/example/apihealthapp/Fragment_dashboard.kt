package com.example.apihealthapp

/**
 * Bundle keys for this fragment's arguments, visible only in this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
