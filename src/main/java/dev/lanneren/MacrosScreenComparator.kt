package dev.lanneren
