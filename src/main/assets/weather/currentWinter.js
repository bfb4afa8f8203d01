{
 "updateTime": {"value": "2014-05-10T12:00:00Z"},
 "temperature": {"value": "-6"},
 "feelsLike": {"value": "-11"},
 "sky": {"clouds": {"value": "overcast"}, "description": {"value": "Snow"}, "precipitation": {"mode": "snow", "intensity": "regular"}},
 "wind": {"speed": {"value": "4"}, "direction": {"value": "20"}, "gusts": {"value": "9"}}
}
