package com.gartatro.worldrumblelite.event;

import java.util.UUID;

/** An event participant as handed to logic and ranking. */
public record Participant(UUID id, String name) {}
