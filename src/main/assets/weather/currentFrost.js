{
 "updateTime": {"value": "2014-05-10T12:00:00Z"},
 "temperature": {"value": "-12"},
 "feelsLike": {"value": "-15"},
 "sky": {"clouds": {"value": "clear"}, "description": {"value": "Frost"}, "precipitation": {"mode": "no"}},
 "wind": {"speed": {"value": "1"}, "direction": {"value": "350"}}
}
