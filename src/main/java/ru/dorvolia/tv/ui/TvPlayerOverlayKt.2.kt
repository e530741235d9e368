package ru.dorvolia.tv.ui
